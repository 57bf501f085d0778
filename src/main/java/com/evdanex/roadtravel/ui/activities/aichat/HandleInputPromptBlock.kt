/*
 * Sends a prompt from the input box. With no current conversation ID it is sent at once; otherwise
 * sending is deferred into the callback of waitForHistoryLoaded for that ID.
 */
package com.evdanex.roadtravel.ui.activities.aichat

import com.evdanex.roadtravel.basiclibrary.logger.LogManager

private const val TAG = "AIChatViewModel"

/**
 * 处理输入框传入的提示词
 * @param inputPrompt 传入的提示词
 */
suspend fun AIChatViewModel.handleInputPromptBlock(inputPrompt: String) {
    // An exception from either the send or the wait is logged and shown to the user with its
    // message; it is not rethrown.
    try {
        LogManager.d(TAG, "处理传入提示词: $inputPrompt")

        val currentId = getCurrentConversationId()

        if (currentId.isEmpty()) {
            // 对话ID为空，直接发送提示词
            LogManager.d(TAG, "对话ID为空，直接发送提示词")
            sendChatMessage(inputPrompt)
        } else {
            // 对话ID不为空，等待历史消息加载完成再发送
            LogManager.d(TAG, "对话ID不为空: $currentId，先加载历史消息再发送提示词")

            // 确保历史消息已经加载
            waitForHistoryLoaded(currentId) {
                // 历史加载完成后发送传入的提示词
                sendChatMessage(inputPrompt)
            }
        }
    } catch (e: Exception) {
        LogManager.e(TAG, "处理传入提示词失败", e)
        showError("处理提示词失败: ${e.message}")
    }
}
