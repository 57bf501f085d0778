package com.evdanex.roadtravel.ui.activities.aichat.models

/**
 * 聊天记录数据
 */
data class ChatHistoryData(
    val list: List<ChatHistoryItem>
)
