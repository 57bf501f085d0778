/*
 * Builds the collector for the login token flow. A non-empty token counts as logged in and is
 * compared with previousLoginStatus, a caller-owned value that is updated after every emission. A
 * change from logged out to logged in resets hasHandledLoginError, waits 200 ms, connects the
 * WebSocket and reloads chat data. A further logged-in emission only waits and reloads. An empty
 * token just records the logged-out status.
 */
package com.evdanex.roadtravel.ui.activities.aichat

import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

private const val TAG = "AIChatViewModel"

    // 监听登录状态变化 - 当登录状态从未登录变为已登录时，重新建立WebSocket连接
    internal fun AIChatViewModel.loginStatusCollector(previousLoginStatus: Ref.BooleanRef) =
        FlowCollector<String> { token ->
            val isLoggedIn = token.isNotEmpty()
            LogManager.d(TAG, "登录状态变化: ${previousLoginStatus.element} -> $isLoggedIn")

            if (!previousLoginStatus.element && isLoggedIn) {
                // 用户从未登录变为已登录
                LogManager.d(TAG, "检测到用户从未登录变为已登录，建立WebSocket连接")

                // 重置登录错误处理标志
                hasHandledLoginError.set(false)
                LogManager.d(TAG, "已重置登录错误处理标志")

                // 建立WebSocket连接
                delay(200)
                connectWebSocket()
                LogManager.d(TAG, "WebSocket连接已建立，开始重新加载聊天历史")
                val currentConversationId = conversationId.value
                // An empty conversation ID loads the welcome data instead of history.
                if (currentConversationId.isEmpty()) {
                    loadInitChatData()
                } else {
                    loadChatHistory(currentConversationId)
                }
            } else if (isLoggedIn) {
                // 登录状态保持不变时，重新加载聊天历史
                LogManager.d(TAG, "用户保持登录状态，检查是否需要重新加载聊天历史")

                delay(200)

                val currentConversationId = conversationId.value
                if (currentConversationId.isEmpty()) {
                    loadInitChatData()
                } else {
                    loadChatHistory(currentConversationId)
                }
            }
            previousLoginStatus.element = isLoggedIn
        }
