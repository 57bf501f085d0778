/*
 * Builds the collector for conversation ID changes. An empty ID loads the welcome data. A
 * non-empty one loads that conversation's history only while _userMessages is empty, so local
 * messages already present are kept.
 */
package com.evdanex.roadtravel.ui.activities.aichat

import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import kotlinx.coroutines.flow.FlowCollector

private const val TAG = "AIChatViewModel"

    // 初始化聊天，监听对话ID变化
    internal fun AIChatViewModel.initializeChatCollector() =
        FlowCollector<String> { conversationId ->
            if (conversationId.isEmpty()) {
                // 新对话，加载默认欢迎消息
                loadInitChatData()
            } else {
                // 历史对话，只有在没有本地消息时才加载
                if (_userMessages.value.isEmpty()) {
                    loadChatHistory(conversationId)
                } else {
                    LogManager.d(TAG, "已有本地消息，不重新加载历史消息")
                }
            }
        }
