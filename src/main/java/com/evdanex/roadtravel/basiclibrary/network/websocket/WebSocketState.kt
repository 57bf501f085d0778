/*
 * Names the seven connection states and groups them through predicates, so callers need not
 * compare values directly. CONNECTED is the only state that allows sending. ERROR counts as
 * neither connected nor disconnected, yet it allows a reconnect, and CLOSING belongs to no group.
 */
package com.evdanex.roadtravel.basiclibrary.network.websocket

/**
 * WebSocket连接状态
 */
enum class WebSocketState {
    DISCONNECTED,    // 已断开
    CONNECTING,      // 连接中
    CONNECTED,       // 已连接
    RECONNECTING,    // 重连中
    CLOSING,         // 关闭中
    CLOSED,          // 已关闭
    ERROR;           // 错误状态
    
    /**
     * 判断是否为连接状态
     */
    fun isConnected(): Boolean {
        return this == CONNECTED
    }
    
    /**
     * 判断是否为断开状态
     */
    fun isDisconnected(): Boolean {
        return this == DISCONNECTED || this == CLOSED
    }
    
    /**
     * 判断是否为连接中状态
     */
    fun isConnecting(): Boolean {
        return this == CONNECTING || this == RECONNECTING
    }
    
    /**
     * 判断是否为错误状态
     */
    fun isError(): Boolean {
        return this == ERROR
    }
    
    /**
     * 判断是否可以发送消息
     */
    fun canSendMessage(): Boolean {
        return this == CONNECTED
    }
    
    /**
     * 判断是否可以重连
     */
    fun canReconnect(): Boolean {
        // This is the same set as isDisconnected, plus ERROR.
        return this == DISCONNECTED || this == CLOSED || this == ERROR
    }
}
