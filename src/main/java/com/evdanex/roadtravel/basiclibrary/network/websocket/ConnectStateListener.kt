/*
 * Reports the outcome of one connection attempt through the deferred: true once the client reaches
 * CONNECTED, false on ERROR or CLOSED.
 */
package com.evdanex.roadtravel.basiclibrary.network.websocket

import kotlinx.coroutines.CompletableDeferred

/**
 * 连接状态监听器，用于等待连接结果
 */
internal class ConnectStateListener(
    private val client: WebSocketClient,
    private val deferred: CompletableDeferred<Boolean>
) : WebSocketStateListener {
    override fun onStateChanged(oldState: WebSocketState, newState: WebSocketState) {
        when (newState) {
            WebSocketState.CONNECTED -> {
                // 连接成功
                client.removeStateListener(this)
                deferred.complete(true)
            }
            WebSocketState.ERROR, WebSocketState.CLOSED -> {
                // 连接失败
                client.removeStateListener(this)
                deferred.complete(false)
            }
            else -> {}
        }
    }
}
