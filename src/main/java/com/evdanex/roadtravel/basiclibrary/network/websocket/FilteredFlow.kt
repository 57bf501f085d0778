/*
 * Filters a string flow: collecting it collects the source and forwards only the messages the
 * predicate accepts.
 */
package com.evdanex.roadtravel.basiclibrary.network.websocket

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 封装Flow流筛选消息
 */
internal class FilteredFlow(
    private val source: Flow<String>,
    private val callee: (String) -> Boolean
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Every collect re-collects the source, and rejected messages are dropped.
        source.collect { message ->
            if (callee(message)) {
                collector.emit(message)
            }
        }
    }
}
