/*
 * Completes a shared deferred with a response, resuming whoever awaits it.
 */
package com.evdanex.roadtravel.basiclibrary.network.websocket

import kotlinx.coroutines.CompletableDeferred

/**
 * 用收到的响应完成等待
 */
internal class ResponseCompleter(private val deferred: CompletableDeferred<String>) {
    suspend fun complete(response: String) {
        // A repeat call keeps the first response.
        deferred.complete(response)
    }
}
