package com.evdanex.roadtravel.basiclibrary.network.websocket

/**
 * WebSocket状态监听器
 */
interface WebSocketStateListener {
    /**
     * 状态变化回调
     * @param oldState 旧状态
     * @param newState 新状态
     */
    fun onStateChanged(oldState: WebSocketState, newState: WebSocketState)
}
