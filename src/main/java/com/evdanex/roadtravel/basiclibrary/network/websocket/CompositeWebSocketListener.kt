/*
 * Fans every WebSocket callback out to a fixed list of listeners, in list order, with the same
 * arguments. The list is taken at construction and never changed here. An empty list makes every
 * callback a no-op.
 */
package com.evdanex.roadtravel.basiclibrary.network.websocket

import okhttp3.Response
import okhttp3.WebSocket
import okio.ByteString

/**
 * 组合监听器，按列表顺序把每个回调转发给所有监听器
 */
class CompositeWebSocketListener(
    private val listeners: List<WebSocketListener>
) : WebSocketListener {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        // Listeners run one after another on the calling thread; one that throws stops those after
        // it for that event.
        listeners.forEach { it.onOpen(webSocket, response) }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        // Each listener sees the same text message, and they share no state through this class.
        listeners.forEach { it.onMessage(webSocket, text) }
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        listeners.forEach { it.onMessage(webSocket, bytes) }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        // Both the closing and the closed events are forwarded, so listeners see the same order
        // the socket reports.
        listeners.forEach { it.onClosing(webSocket, code, reason) }
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        listeners.forEach { it.onClosed(webSocket, code, reason) }
    }

    override fun onFailure(webSocket: WebSocket, throwable: Throwable, response: Response?) {
        // The response may be null, and it is passed as is to every listener.
        listeners.forEach { it.onFailure(webSocket, throwable, response) }
    }
}
