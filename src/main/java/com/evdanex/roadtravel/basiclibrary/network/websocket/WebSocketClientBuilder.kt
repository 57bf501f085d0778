/*
 * Fluent builder that collects connection options and turns them into a WebSocketConfig in
 * build(), which rejects an empty or malformed URL before mapping the simple options onto nested
 * heartbeat and reconnect configs.
 */
package com.evdanex.roadtravel.basiclibrary.network.websocket

/**
 * WebSocket客户端构建器
 */
class WebSocketClientBuilder {
    /**
     * Empty by default, so build() fails unless url() has been called.
     */
    private var url: String = ""
    private var enableLogging: Boolean = true
    private var enableAutoReconnect: Boolean = true
    /**
     * Only the interval is forwarded, and the heartbeat timeout keeps its default of 10000, so
     * values at or below it fail HeartbeatConfig.validate().
     */
    private var heartbeatInterval: Long = 30000L
    /**
     * Passed on as maxRetryCount, where -1 means unlimited retries in ReconnectConfig.shouldRetry.
     */
    private var maxRetries: Int = 3
    private val headers = mutableMapOf<String, String>()

    /**
     * 设置WebSocket URL
     */
    fun url(url: String): WebSocketClientBuilder {
        this.url = url
        return this
    }

    /**
     * 设置是否启用日志
     */
    fun enableLogging(enable: Boolean): WebSocketClientBuilder {
        this.enableLogging = enable
        return this
    }

    /**
     * 设置是否启用自动重连
     */
    fun enableAutoReconnect(enable: Boolean): WebSocketClientBuilder {
        this.enableAutoReconnect = enable
        return this
    }

    /**
     * 设置心跳间隔
     */
    fun heartbeatInterval(interval: Long): WebSocketClientBuilder {
        this.heartbeatInterval = interval
        return this
    }

    /**
     * 设置最大重试次数
     */
    fun maxRetries(retries: Int): WebSocketClientBuilder {
        this.maxRetries = retries
        return this
    }

    /**
     * 添加请求头
     */
    fun addHeader(key: String, value: String): WebSocketClientBuilder {
        // A duplicate key overwrites the earlier value.
        headers[key] = value
        return this
    }

    /**
     * 构建配置
     */
    fun build(): WebSocketConfig {
        require(url.isNotEmpty()) { "WebSocket URL不能为空" }
        require(WebSocketUtils.isValidWebSocketUrl(url)) { "WebSocket URL格式无效: $url" }

        // Heartbeat is always enabled here, whatever the builder settings are.
        return WebSocketConfig(
            url = url,
            enableLogging = enableLogging,
            enableAutoReconnect = enableAutoReconnect,
            heartbeatConfig = HeartbeatConfig(
                enabled = true,
                interval = heartbeatInterval
            ),
            reconnectConfig = ReconnectConfig(
                maxRetryCount = maxRetries
            ),
            headers = headers
        )
    }
}
