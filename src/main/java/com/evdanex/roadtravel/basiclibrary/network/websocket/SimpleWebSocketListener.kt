package com.evdanex.roadtravel.basiclibrary.network.websocket

/**
 * 简化的事件监听器 - 只回调核心事件
 */
interface SimpleWebSocketListener {

    /**
     * 连接成功
     */
    fun onConnected() {}

    /**
     * 连接断开
     */
    fun onDisconnected(code: Int, reason: String) {}

    /**
     * 收到文本消息
     */
    fun onMessageReceived(message: String) {}

    /**
     * 错误发生
     */
    fun onError(error: Throwable) {}

    /**
     * 正在重连
     */
    fun onReconnecting(retryCount: Int) {}
}
