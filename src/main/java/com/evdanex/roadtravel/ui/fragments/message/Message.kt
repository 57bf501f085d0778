package com.evdanex.roadtravel.ui.fragments.message

/**
 * 消息数据类
 */
data class Message(
    val id: String,
    val senderName: String,
    val content: String,
    val time: String,
    val type: MessageType,
    val isRead: Boolean
)
