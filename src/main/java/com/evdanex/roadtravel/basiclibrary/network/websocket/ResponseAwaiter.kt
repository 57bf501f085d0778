/*
 * Suspends a caller until the shared deferred is completed with a response string.
 */
package com.evdanex.roadtravel.basiclibrary.network.websocket

import kotlinx.coroutines.CompletableDeferred

/**
 * 等待异步响应
 */
internal class ResponseAwaiter(private val deferred: CompletableDeferred<String>) {
    suspend fun await(): String = deferred.await()
}
