package com.evdanex.roadtravel.ui.activities.aichat

import android.app.Application
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.base.BaseViewModel
import com.evdanex.roadtravel.basiclibrary.mvvm.extensions.safeLaunch
import com.evdanex.roadtravel.ui.activities.aichat.websocket.ChatConnectionState
import com.evdanex.roadtravel.ui.activities.aichat.websocket.ChatWebSocketManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

class AIChatViewModel(application: Application) : BaseViewModel<AIChatUiState>(application) {

    /** WebSocket管理器 */
    private val webSocketManager: ChatWebSocketManager

    /** 是否正在流式输出 */
    private val _isStreaming = MutableStateFlow(false)

    /** 是否正在思考 */
    private val _isThinking = MutableStateFlow(false)

    /** 防重复处理登录要求的标志 */
    private val hasHandledLoginError = AtomicBoolean(false)

    /** 上次发送的消息信息（用于重发） */
    private var lastMessageParams: SendMessageParams? = null

    /**
     * 发送聊天消息
     * @param text 消息内容
     * @param chatType 会话类型
     * @param sceneId 场景ID
     * @param hotelId 酒店ID
     * @param planId 计划ID
     * @param url 页面URL
     * @param force 强制发送
     * @param addUserMessage 是否添加用户消息到列表（默认true，重发时为false）
     */
    fun sendChatMessage(
        text: String,
        chatType: String,
        sceneId: Int,
        hotelId: Int,
        planId: Int,
        url: String,
        force: Int,
        addUserMessage: Boolean = true
    ) {
        // lastMessageParams is saved before the streaming check, so even a send rejected below
        // becomes the message that resendLastMessage repeats.
        safeLaunch {
            try {
                // 保存消息参数用于重发
                lastMessageParams = SendMessageParams(text, chatType, sceneId, hotelId, planId, url, force)

                updateState { it.copy(error = "发送消息: $text") }
                LogManager.d("AIChatViewModel", "准备发送聊天消息: $text, 当前连接状态: ${connectionState.value}")

                // 检查是否正在流式输出
                if (_isStreaming.value) {
                    // This check runs before any user message is added, so a rejected send leaves
                    // the list unchanged and the thinking flag untouched.
                    LogManager.w("AIChatViewModel", "正在流式输出中，无法发送新消息")
                    showError("请等待当前回复完成")
                    return@safeLaunch
                }

                // 首先添加用户消息到列表（仅在非重发时）
                if (addUserMessage) {
                    addUserMessage(text)
                    LogManager.d("AIChatViewModel", "添加用户消息到列表: $text")
                } else {
                    LogManager.d("AIChatViewModel", "跳过添加用户消息（重发模式）: $text")
                }

                // 重置思考阶段
                resetThinkingPhase()

                // 设置思考状态
                _isThinking.value = true
                LogManager.d("AIChatViewModel", "开始思考状态")

                // 检查和重新建立连接
                if (connectionState.value != ChatConnectionState.CONNECTED) {
                    LogManager.d("AIChatViewModel", "WebSocket未连接，开始重新连接...")
                    webSocketManager.connect()

                    // 等待连接建立
                    var retryCount = 0
                    val maxRetries = 5000
                    // retryCount goes up by 100 for each 100 ms delay, so it counts milliseconds:
                    // 5000 allows about 50 polls, roughly 5 seconds, before giving up.
                    while (connectionState.value != ChatConnectionState.CONNECTED && retryCount < maxRetries) {
                        delay(100)
                        retryCount += 100
                    }

                    if (connectionState.value != ChatConnectionState.CONNECTED) {
                        LogManager.e("AIChatViewModel", "重新连接失败，当前状态: ${connectionState.value}")
                        // Thinking was already set to true above, so every early exit after that
                        // point must clear it. Otherwise the UI stays in the thinking state.
                        _isThinking.value = false
                        showError("连接失败，请检查网络后重试")
                        return@safeLaunch
                    } else {
                        LogManager.d("AIChatViewModel", "WebSocket重新连接成功")
                    }
                }

                // 发送消息
                val uuid = currentConversationId
                LogManager.d("AIChatViewModel", "使用对话ID: $uuid")
                webSocketManager.sendMessage(text, uuid, chatType, sceneId, hotelId, planId, url, force)
                LogManager.d("AIChatViewModel", "聊天消息发送完成: $text")

            } catch (e: Exception) {
                LogManager.e("AIChatViewModel", "发送聊天消息失败", e)
                // This also clears thinking when the exception comes after the flag was set.
                _isThinking.value = false
                showError("发送消息失败: ${e.message}")
            }
        }
    }

    /**
     * 连接WebSocket
     */
    fun connectWebSocket() {
        safeLaunch {
            webSocketManager.connect()
        }
    }

    /**
     * 重发上次的消息
     */
    fun resendLastMessage() {
        // The var is copied to a local so one value is checked and used, even if another send
        // replaces lastMessageParams in the meantime.
        val params = lastMessageParams
        if (params != null) {
            LogManager.d("AIChatViewModel", "重发上一条消息: ${params.text}")
            // addUserMessage = false keeps the resent text from showing up as a second user
            // bubble. sendChatMessage checks the connection again and waits for streaming as
            // usual.
            sendChatMessage(
                text = params.text,
                chatType = params.chatType,
                sceneId = params.sceneId,
                hotelId = params.hotelId,
                planId = params.planId,
                url = params.url,
                force = params.force,
                addUserMessage = false  // 重发时不添加用户消息
            )
        } else {
            LogManager.w("AIChatViewModel", "没有保存的消息可以重发")
        }
    }

    /**
     * 重新连接WebSocket并重发上次的消息
     */
    fun reconnectAndResendLastMessage() {
        safeLaunch {
            try {
                LogManager.d("AIChatViewModel", "绑定手机号成功，开始重建WebSocket连接并重发上一条消息")

                // 连接WebSocket
                connectWebSocket()

                // 等待连接建立
                var retryCount = 0
                // Same millisecond counting as in sendChatMessage: 3000 allows about 30 polls of
                // 100 ms. connectWebSocket starts its own coroutine, so polling begins while the
                // connect is still running.
                val maxRetries = 3000 // 最多等待3秒
                while (connectionState.value != ChatConnectionState.CONNECTED && retryCount < maxRetries) {
                    delay(100)
                    retryCount += 100
                }

                if (connectionState.value == ChatConnectionState.CONNECTED) {
                    LogManager.d("AIChatViewModel", "WebSocket重新连接成功，准备重发上一条消息")
                    // resendLastMessage launches its own coroutine, so this coroutine ends without
                    // waiting for the send itself.
                    delay(500) // 额外等待500ms确保连接稳定
                    resendLastMessage()
                } else {
                    LogManager.e("AIChatViewModel", "WebSocket重新连接失败，当前状态: ${connectionState.value}")
                    showError("重新连接失败，请手动重试")
                }
            } catch (e: Exception) {
                LogManager.e("AIChatViewModel", "重建连接并重发消息失败", e)
                showError("重新连接失败: ${e.message}")
            }
        }
    }

    /**
     * 断开WebSocket
     */
    fun disconnectWebSocket() {
        safeLaunch {
            webSocketManager.disconnect()
        }
    }

    /**
     * 处理WebSocket需要登录错误(900000)
     * 确保同一会话/同一操作中不重复跳转登录
     * @param message 错误消息
     */
    private fun handleLoginRequiredError(message: String) {
        // 使用原子操作确保只处理一次
        if (hasHandledLoginError.compareAndSet(false, true)) {
            // Only the first caller that flips the flag from false to true gets here. Later login
            // errors just log, so the user is not sent to login again and again.
            LogManager.w("AIChatViewModel", "WebSocket收到需要登录错误(900000): $message，断开连接避免重复跳转")

            safeLaunch {
                try {
                    // 断开WebSocket连接
                    disconnectWebSocket()

                    // 重置所有状态标志，防止消息继续处理
                    _isThinking.value = false
                    // Both flags are cleared so a send is not blocked by "wait for the current
                    // reply" after the forced disconnect.
                    _isStreaming.value = false

                    // 更新UI状态，提示用户需要重新登录
                    updateState {
                        it.copy(
                            error = "需要登录，已断开连接"
                        )
                    }

                    // 显示错误提示
                    showError("登录状态已过期，请重新登录")

                    LogManager.d("AIChatViewModel", "WebSocket已断开，登录错误处理完成")

                } catch (e: Exception) {
                    LogManager.e("AIChatViewModel", "处理登录错误时发生异常", e)
                }
            }
        } else {
            LogManager.d("AIChatViewModel", "登录错误已处理过，跳过重复处理")
        }
    }

}
