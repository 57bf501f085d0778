/*
 * Suspends until the client's state changes emit the target state.
 */
package com.evdanex.roadtravel.basiclibrary.network.websocket

import kotlinx.coroutines.flow.first

/**
 * 等待WebSocket进入目标状态
 */
internal class StateWaiter(
    private val client: WebSocketClient,
    private val targetState: WebSocketState
) {
    suspend fun await(): Boolean {
        client.stateChanges().first {
            it == targetState
        }
        // This line is reached only after a match, so the result is always true.
        return true
    }

}
