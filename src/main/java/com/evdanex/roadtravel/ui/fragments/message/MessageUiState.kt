package com.evdanex.roadtravel.ui.fragments.message

/**
 * 消息页面状态
 */
data class MessageUiState(
    val totalMessages: Int = 0,
    val unreadCount: Int = 0,
    val selectedMessageId: String = "",
    val lastAction: String = "",
)
