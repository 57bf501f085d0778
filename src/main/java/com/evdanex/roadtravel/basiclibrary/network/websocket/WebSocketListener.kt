package com.evdanex.roadtravel.basiclibrary.network.websocket

import okhttp3.Response
import okhttp3.WebSocket
import okio.ByteString

/**
 * WebSocket事件监听器（由WebSocketClient转发OkHttp回调）
 */
interface WebSocketListener {
    fun onOpen(webSocket: WebSocket, response: Response)

    fun onMessage(webSocket: WebSocket, text: String)

    fun onMessage(webSocket: WebSocket, bytes: ByteString)

    fun onClosing(webSocket: WebSocket, code: Int, reason: String)

    fun onClosed(webSocket: WebSocket, code: Int, reason: String)

    fun onFailure(webSocket: WebSocket, throwable: Throwable, response: Response?)
}
