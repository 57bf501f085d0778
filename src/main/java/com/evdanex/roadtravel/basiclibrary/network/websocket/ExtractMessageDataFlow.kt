/*
 * Collecting this flow collects the upstream string flow through ExtractMessageDataCollector, so
 * downstream receives only unwrapped wrapper data, never raw strings.
 */
package com.evdanex.roadtravel.basiclibrary.network.websocket

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 提取数据流
 */
class ExtractMessageDataFlow<T>(private val upstream: Flow<String>) : Flow<T> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: FlowCollector<T>) {
        upstream.collect(ExtractMessageDataCollector(collector))
    }
}
