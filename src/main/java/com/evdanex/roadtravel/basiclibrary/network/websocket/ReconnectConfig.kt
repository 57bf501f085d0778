/*
 * Reconnect policy that gives each attempt an exponentially growing, capped, randomly jittered
 * delay and decides whether another attempt is allowed.
 */
package com.evdanex.roadtravel.basiclibrary.network.websocket

import kotlin.math.pow

/**
 * 重连配置
 */
data class ReconnectConfig(
    val maxRetryCount: Int = 3,
    val initialDelay: Long = 1000L,
    val maxDelay: Long = 30000L,
    val backoffMultiplier: Double = 2.0,
    val jitterFactor: Double = 0.1
) {
    /**
     * 计算延迟时间（带抖动）
     */
    fun calculateDelay(retryCount: Int): Long {
        // With the defaults, retry 2 gives 1000*2^2=4000, and retry 5 gives 32000, which is capped
        // to 30000.
        val baseDelay = minOf(
            (initialDelay * backoffMultiplier.pow(retryCount.toDouble())).toLong(),
            maxDelay
        )
        // Jitter only adds up to jitterFactor of the base, so retry 2 yields 4000 to 4399.
        val jitter = (baseDelay * jitterFactor * Math.random()).toLong()
        return baseDelay + jitter
    }

    /**
     * 是否应该继续重连（maxRetryCount 为 -1 时无限重连）
     */
    fun shouldRetry(retryCount: Int): Boolean {
        return maxRetryCount == -1 || retryCount < maxRetryCount
    }
}
