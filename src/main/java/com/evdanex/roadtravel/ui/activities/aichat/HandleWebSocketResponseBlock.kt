/*
 * Dispatches each WebSocket chat response. Three error codes are checked first, and each one hands
 * msg to its own handler and returns. Otherwise the event name in data selects a branch. Streaming
 * state lives in the view model's _isStreaming and _isThinking flags. The first MESSAGE turns
 * streaming on and thinking off. YJ_FINISH or MESSAGE_END ends streaming through finishStreaming,
 * but only if it was on. Any exception is logged and swallowed.
 */
package com.evdanex.roadtravel.ui.activities.aichat

import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.ui.activities.aichat.models.ChatWebSocketEvent
import com.evdanex.roadtravel.ui.activities.aichat.models.ChatWebSocketResponse

private const val TAG = "AIChatViewModel"

/**
 * 处理WebSocket响应
 *
 * @param response WebSocket响应数据
 */
internal suspend fun AIChatViewModel.handleWebSocketResponseBlock(response: ChatWebSocketResponse) {
    try {
        LogManager.d(TAG, "处理WebSocket响应: code=${response.code}, msg=${response.msg}")

        // 检查是否是需要登录的错误码 (900000)
        if (response.code == 900000) {
            LogManager.d(TAG, "检测到需要登录错误码 900000")
            handleLoginRequiredError(response.msg)
            return
        }

        // 检查是否是会话过期错误码 (900018)
        if (response.code == 900018) {
            LogManager.d(TAG, "检测到会话过期错误码 900018")
            handleSessionExpiredError(response.msg)
            return
        }

        // 检查是否是需要绑定手机号错误码 (900022)
        if (response.code == 900022) {
            LogManager.d(TAG, "检测到需要绑定手机号错误码 900022")
            handleBindPhoneRequiredError(response.msg)
            return

        }

        // A response without data, once past the error-code checks, causes no further action.
        val data = response.data ?: return
        val event = ChatWebSocketEvent.fromString(data.event)

        when (event) {
            // Only this event sets the conversation ID; a null conversationId leaves the current
            // one unchanged.
            ChatWebSocketEvent.WORKFLOW_STARTED -> {
                // 从workflow_started事件中提取conversationId并保存
                data.conversationId?.let { conversationId ->
                    LogManager.d(TAG, "获取到对话ID: $conversationId，保存到本地")
                    setConversationId(conversationId)
                }
            }

            ChatWebSocketEvent.NODE_STARTED -> {
                handleNodeStartedEnhanced(data)
            }

            // Chunks for a message whose streaming entry is already complete, such as one stopped
            // manually, are dropped. An unknown messageId reads as null and is processed.
            ChatWebSocketEvent.MESSAGE -> {
                // 已手动停止的消息不再接收后续内容
                if (streamingMessages.value[data.messageId]?.isComplete == true) return

                handleStreamingMessage(data)

                // 只有在真正开始接收流式消息时才设置为true
                if (!_isStreaming.value) {
                    _isStreaming.value = true
                    LogManager.d(TAG, "开始流式输出")
                }

                // 流式消息开始时，停止思考状态
                if (_isThinking.value) {
                    _isThinking.value = false
                    LogManager.d(TAG, "收到流式消息，结束思考状态")
                }
            }

            // handleYjFinishEvent runs before finishStreaming. The itinerary fetch runs whenever
            // requestId is present, even if streaming never started.
            ChatWebSocketEvent.YJ_FINISH -> {
                // 处理yj_finish事件
                handleYjFinishEvent(data)

                // 只有在真正接收过流式消息后才结束流式状态
                if (_isStreaming.value) {
                    LogManager.d(TAG, "收到 yj_finish，结束流式并转换为历史消息")
                    // 结束流式并转换为历史消息
                    finishStreaming()
                }

                // 收到 yj_finish 事件后获取行程详情
                data.requestId?.let { requestId ->
                    fetchItineraryDetail(requestId)
                }
            }

            ChatWebSocketEvent.MESSAGE_END -> {
                // message_end事件也应该结束流式状态，但只有在真正接收过流式消息后才结束
                if (_isStreaming.value) {
                    LogManager.d(TAG, "收到message_end事件，结束流式输出")
                    finishStreaming()
                }
            }

            else -> {
                // Unrecognised or unhandled events are only logged.
                LogManager.d(TAG, "收到事件: ${data.event}")
            }
        }
    } catch (e: Exception) {
        LogManager.e(TAG, "处理WebSocket响应失败", e)
    }
}
