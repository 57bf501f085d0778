/*
 * Relays every value from a source flow into a given downstream collector.
 */
package com.evdanex.roadtravel.basiclibrary.network.websocket

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 将源Flow的值转发给下游收集器
 */
internal class TimeoutForwarder<T>(
    private val source: Flow<T>,
    private val downstream: FlowCollector<T>
) {
    /**
     * Suspends until the source completes or fails.
     */
    suspend fun forward() {
        source.collect { value ->
            downstream.emit(value)
        }
    }

}
