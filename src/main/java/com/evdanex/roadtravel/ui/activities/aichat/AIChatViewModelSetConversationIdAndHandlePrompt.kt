/*
 * Stores the given conversation id in the data store repository, notes it in the UI state message,
 * then hands the prompt to handleInputPrompt, all inside one view model coroutine.
 */
package com.evdanex.roadtravel.ui.activities.aichat

import androidx.lifecycle.viewModelScope
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import kotlinx.coroutines.launch

fun AIChatViewModel.setConversationIdAndHandlePrompt(
    conversationId: String,
    inputPrompt: String
) {
    // Returns at once; the id is stored later, and handleInputPrompt runs only after the store
    // call returns without throwing.
    viewModelScope.launch {
        try {
            LogManager.d(
                "AIChatViewModel",
                "设置对话ID并处理提示词: conversationId=$conversationId, inputPrompt=$inputPrompt"
            )

            // 设置对话ID
            dataStoreRepository.setConversionID(conversationId)
            updateState {
                copy(
                    message = "设置对话ID: $conversationId"
                )
            }
            LogManager.d("AIChatViewModel", "对话ID设置成功: $conversationId")

            // 处理输入提示词
            handleInputPrompt(inputPrompt)
        } catch (e: Exception) {
            LogManager.e("AIChatViewModel", "设置对话ID并处理提示词失败", e)
            showError("设置对话ID失败: ${e.message}")
        }
    }
}
