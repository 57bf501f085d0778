/*
 * Switches to a chosen conversation. It hides the list sheet, clears local chat data, sets the new
 * ID, then loads that conversation's history.
 */
package com.evdanex.roadtravel.ui.activities.aichat

import com.evdanex.roadtravel.basiclibrary.logger.LogManager

private const val TAG = "AIChatViewModel"

    /**
     * 选择对话
     */
 suspend fun AIChatViewModel.selectConversationBlock(title: String, contextId: String) {
        LogManager.d(TAG, "选择对话: $title (ID: $contextId)")
        hideChatListBottomSheet()
        // 先清空本地聊天数据
        clearLocalChatData()
        // 设置新的对话 ID
        setConversationId(contextId)
        // 加载新对话的聊天历史
        loadChatHistory(contextId)
    }
