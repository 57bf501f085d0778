/*
 * Immutable settings for a WebSocket connection: the target URL, timeouts, reconnect and heartbeat
 * policies, extra headers, logging and a message size cap. Every parameter but the URL has a
 * default, and the companion's presets change only reconnect, heartbeat and logging.
 */
package com.evdanex.roadtravel.basiclibrary.network.websocket

/**
 * WebSocket 配置类
 */
data class WebSocketConfig(
    val url: String,
    val connectTimeout: Long = DEFAULT_CONNECT_TIMEOUT,
    val readTimeout: Long = DEFAULT_READ_TIMEOUT,
    val writeTimeout: Long = DEFAULT_WRITE_TIMEOUT,
    val enableAutoReconnect: Boolean = true,
    val reconnectConfig: ReconnectConfig = ReconnectConfig(),
    val heartbeatConfig: HeartbeatConfig = HeartbeatConfig(),
    val headers: Map<String, String> = emptyMap(),
    val enableLogging: Boolean = true,
    val maxMessageSize: Long = DEFAULT_MAX_MESSAGE_SIZE
) {
    /**
     * The presets differ as follows: production allows 5 retries with delays from 1000 to 30000, a
     * 30000 heartbeat and no logging. Development allows 3 retries from 500 to 10000, a 15000
     * heartbeat and logging on.
     */
    companion object {
        /**
         * All three timeouts default to the same 30000.
         */
        const val DEFAULT_CONNECT_TIMEOUT = 30000L
        const val DEFAULT_READ_TIMEOUT = 30000L
        const val DEFAULT_WRITE_TIMEOUT = 30000L
        /**
         * The last operand is a Long, so the product is 10 × 1024 × 1024 = 10,485,760 as a Long.
         */
        const val DEFAULT_MAX_MESSAGE_SIZE = 10 * 1024 * 1024L

        /**
         * 创建默认配置
         */
        fun default(url: String) = WebSocketConfig(url = url)

        /**
         * 创建生产环境配置
         */
        fun production(url: String) = WebSocketConfig(
            url = url,
            reconnectConfig = ReconnectConfig(maxRetryCount = 5, initialDelay = 1000L, maxDelay = 30000L),
            heartbeatConfig = HeartbeatConfig(enabled = true, interval = 30000L),
            enableLogging = false
        )

        /**
         * 创建开发环境配置
         */
        fun development(url: String) = WebSocketConfig(
            url = url,
            reconnectConfig = ReconnectConfig(maxRetryCount = 3, initialDelay = 500L, maxDelay = 10000L),
            heartbeatConfig = HeartbeatConfig(enabled = true, interval = 15000L),
            enableLogging = true
        )
    }
}
