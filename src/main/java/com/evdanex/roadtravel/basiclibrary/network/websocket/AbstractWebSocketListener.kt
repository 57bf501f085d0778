/*
 * Gives every WebSocketListener callback an empty body, so a subclass overrides only the events it
 * handles. The rest are ignored silently.
 */
package com.evdanex.roadtravel.basiclibrary.network.websocket

import okhttp3.Response
import okhttp3.WebSocket
import okio.ByteString

/**
 * 空实现的WebSocket监听器，子类只需重写关心的回调
 */
abstract class AbstractWebSocketListener : WebSocketListener {
    override fun onOpen(webSocket: WebSocket, response: Response) {}

    override fun onMessage(webSocket: WebSocket, text: String) {}

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {}

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {}

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {}

    /**
     * Failures are swallowed by default, so a subclass that needs error handling must override
     * this.
     */
    override fun onFailure(webSocket: WebSocket, throwable: Throwable, response: Response?) {}
}
