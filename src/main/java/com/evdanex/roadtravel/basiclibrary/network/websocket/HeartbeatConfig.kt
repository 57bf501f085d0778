/*
 * Immutable heartbeat settings; validate() checks that they are positive and consistent with each
 * other.
 */
package com.evdanex.roadtravel.basiclibrary.network.websocket

/**
 * 心跳配置
 */
data class HeartbeatConfig(
    val enabled: Boolean = true,
    val interval: Long = 30000L,
    val timeout: Long = 10000L,
    val message: String = "ping",
    val maxFailureCount: Int = 3
) {
    /**
     * 验证心跳配置的合理性
     */
    fun validate(): Boolean {
        // Timeout must be strictly shorter than interval, so equal values fail.
        return interval > 0 && timeout > 0 && timeout < interval && maxFailureCount > 0
    }
}
