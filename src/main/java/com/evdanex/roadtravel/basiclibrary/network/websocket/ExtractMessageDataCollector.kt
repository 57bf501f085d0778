/*
 * Unwraps each incoming string into its parsed wrapper's data and forwards that downstream;
 * unparsable messages and null data are dropped.
 */
package com.evdanex.roadtravel.basiclibrary.network.websocket

import kotlinx.coroutines.flow.FlowCollector

/**
 * 提取数据收集器
 */
internal class ExtractMessageDataCollector<T>(private val collector: FlowCollector<T>) : FlowCollector<String> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: String) {
        // 尝试解析消息为通用包装类
        val wrapper = WebSocketUtils.parseMessageWrapper(value)
        // 如果解析成功且数据不为空，发送其中的数据
        wrapper?.data?.let{
            // T is erased, so this cast never fails here; a wrong type surfaces only where the
            // downstream uses the value.
            collector.emit(it as T)
        }
    }
}
