package com.evdanex.roadtravel.basiclibrary.network.websocket

/**
 * WebSocket生命周期监听器
 */
interface WebSocketLifecycleListener {
    /**
     * 连接创建
     */
    fun onCreate() {}
    
    /**
     * 正在连接
     */
    fun onConnecting() {}
    
    /**
     * 连接成功
     */
    fun onConnected() {}
    
    /**
     * 连接断开
     */
    fun onDisconnected() {}
    
    /**
     * 连接销毁
     */
    fun onDestroy() {}
}
