/*
 * Holds the retry settings the interceptor reads: how many retries, which exceptions and HTTP
 * codes count as retryable, and an exponential backoff with optional jitter. Defaults come from
 * NetworkConfig. The companion presets override only the count and delay bounds, so the multiplier
 * and jitter keep their defaults.
 */
package com.evdanex.roadtravel.basiclibrary.network.utils

import com.evdanex.roadtravel.basiclibrary.network.config.NetworkConfig

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlin.math.pow
import kotlin.random.Random

/**
 * 重试策略配置
 */
data class RetryPolicy(
    val maxRetries: Int = NetworkConfig.maxRetryCount,
    val initialDelay: Long = NetworkConfig.retryDelay,
    val maxDelay: Long = NetworkConfig.retryMaxDelay,
    val multiplier: Double = NetworkConfig.retryMultiplier,
    val jitter: Boolean = true, // 是否添加随机抖动
    val retryableExceptions: Set<Class<out Exception>> = DEFAULT_RETRYABLE_EXCEPTIONS,
    val retryableHttpCodes: Set<Int> = DEFAULT_RETRYABLE_HTTP_CODES
) {
    /**
     * Each preset call builds a new instance. none() sets maxRetries to 0, so the interceptor loop
     * makes a single call.
     */
    companion object {
        /**
         * 默认可重试的异常类型
         */
        val DEFAULT_RETRYABLE_EXCEPTIONS = setOf(
            IOException::class.java,
            ConnectException::class.java,
            SocketTimeoutException::class.java,
            UnknownHostException::class.java
        )
        
        /**
         * 默认可重试的 HTTP 状态码
         */
        val DEFAULT_RETRYABLE_HTTP_CODES = setOf(
            408, // Request Timeout
            429, // Too Many Requests
            500, // Internal Server Error
            502, // Bad Gateway
            503, // Service Unavailable
            504  // Gateway Timeout
        )
        
        /**
         * 默认策略
         */
        fun default(): RetryPolicy = RetryPolicy()
        
        /**
         * 激进策略
         */
        fun aggressive(): RetryPolicy = RetryPolicy(
            maxRetries = 5,
            initialDelay = 500,
            maxDelay = 30_000
        )
        
        /**
         * 保守策略
         */
        fun conservative(): RetryPolicy = RetryPolicy(
            maxRetries = 2,
            initialDelay = 2000,
            maxDelay = 5_000
        )
        
        /**
         * 无重试策略
         */
        fun none(): RetryPolicy = RetryPolicy(maxRetries = 0)
    }
    
    /**
     * 判断异常是否可重试
     */
    fun isRetryableException(exception: Exception): Boolean {
        // isInstance matches subclasses. Because IOException is in the default set, any
        // IOException subtype counts as retryable, including the other three listed.
        return retryableExceptions.any { it.isInstance(exception) }
    }
    
    /**
     * 判断 HTTP 状态码是否可重试
     */
    fun isRetryableHttpCode(httpCode: Int): Boolean {
        return retryableHttpCodes.contains(httpCode)
    }
    /**
     * 计算延迟时间
     */
    fun calculateDelay(attempt: Int): Long {
        // Attempt 0 is the first call and gets no wait.
        if (attempt <= 0) return 0L
        
        // 指数退避
        val exponentialDelay = (initialDelay * multiplier.pow((attempt - 1).toDouble())).toLong()
        // Backoff is initialDelay × multiplier^(attempt−1), capped at maxDelay. With 1000 and 2.0,
        // attempt 3 gives 4000, and attempt 4's 8000 drops to a maxDelay of 5000.
        val delay = minOf(exponentialDelay, maxDelay)
        
        // 添加随机抖动
        return if (jitter) {
            val jitterRange = (delay * 0.1).toLong()
            // nextLong excludes its upper bound, so the result falls in [delay − 10%, delay +
            // 10%). A delay of 4000 yields 3600 to 4399. Below 10 ms, jitterRange is 0 and the
            // delay is returned unchanged.
            delay + if (jitterRange > 0) Random.nextLong(-jitterRange, jitterRange) else 0L
        } else {
            delay
        }
    }
}
