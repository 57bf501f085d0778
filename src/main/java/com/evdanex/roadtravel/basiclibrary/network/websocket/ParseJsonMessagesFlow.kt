package com.evdanex.roadtravel.basiclibrary.network.websocket

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull

/**
 * 通过JSON解析字符串消息，解析失败的消息被丢弃
 */
inline fun <reified T : Any> Flow<String>.parseJsonMessages(): Flow<T> = mapNotNull { message ->
    WebSocketUtils.parseJsonMessage(message, T::class.java)
}
