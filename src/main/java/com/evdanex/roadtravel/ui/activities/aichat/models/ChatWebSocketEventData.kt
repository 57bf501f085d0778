/*
 * Sealed base of the received socket events, declaring the nullable header fields that every
 * subtype provides.
 */
package com.evdanex.roadtravel.ui.activities.aichat.models

/**
 * WebSocket 接收的消息数据模型
 * 使用密封类（sealed class）来更好地处理不同类型的事件
 */
sealed class ChatWebSocketEventData {
    abstract val event: String?
    abstract val conversationId: String?
    abstract val messageId: String?
    abstract val createdAt: Long?
    abstract val taskId: String?
}
