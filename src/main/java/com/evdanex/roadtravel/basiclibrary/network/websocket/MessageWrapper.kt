package com.evdanex.roadtravel.basiclibrary.network.websocket

/**
 * WebSocket 消息封装类
 */
data class MessageWrapper(
    val type: String,
    val data: Any,
    val timestamp: Long,
    val id: String? = null
)
