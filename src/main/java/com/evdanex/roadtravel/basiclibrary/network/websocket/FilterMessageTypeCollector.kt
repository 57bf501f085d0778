/*
 * Keeps only messages whose parsed wrapper type equals the configured type, forwarding the
 * original raw string rather than the wrapper.
 */
package com.evdanex.roadtravel.basiclibrary.network.websocket

import kotlinx.coroutines.flow.FlowCollector

/**
 * 过滤消息类型收集器
 */
internal class FilterMessageTypeCollector(
    private val collector: FlowCollector<String>,
    private val type: String
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // 尝试解析消息为通用包装类
        val wrapper = WebSocketUtils.parseMessageWrapper(value)
        // 如果类型匹配，发送消息
        if (wrapper?.type == type) {
            collector.emit(value)
        }
    }
}
