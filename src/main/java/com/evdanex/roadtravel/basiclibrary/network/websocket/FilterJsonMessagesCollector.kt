/*
 * Forwards a message downstream only when WebSocketUtils.isJsonMessage accepts it; every other
 * message is dropped without notice.
 */
package com.evdanex.roadtravel.basiclibrary.network.websocket

import kotlinx.coroutines.flow.FlowCollector

/**
 * 过滤JSON消息收集器
 */
internal class FilterJsonMessagesCollector(private val collector: FlowCollector<String>) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // 如果消息是JSON格式，才发送给收集器
        if (WebSocketUtils.isJsonMessage(value)) {
            collector.emit(value)
        }
    }
}
