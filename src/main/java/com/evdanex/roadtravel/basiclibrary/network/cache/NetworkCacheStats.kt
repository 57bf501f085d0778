/*
 * Holds a fixed snapshot of cache sizes and OkHttp hit counts, computes a hit ratio from them and
 * renders a multi-line summary, with sizes formatted by CacheManager.formatCacheSize.
 */
package com.evdanex.roadtravel.basiclibrary.network.cache

import java.util.Locale

/**
 * 缓存统计信息
 */
data class NetworkCacheStats(
    val okHttpCacheSize: Long = 0,
    val okHttpMaxSize: Long = 0,
    val okHttpHitCount: Int = 0,
    val okHttpRequestCount: Int = 0,
    val responseCacheSize: Long = 0,
    val totalCacheSize: Long = 0
) {
    /**
     * 获取缓存命中率
     */
    fun getHitRate(): Double {
        // Zero requests returns 0.0 instead of dividing by zero; for example, 3 hits out of 12
        // requests gives 0.25.
        return if (okHttpRequestCount > 0) {
            okHttpHitCount.toDouble() / okHttpRequestCount.toDouble()
        } else {
            0.0
        }
    }

    /**
     * 获取格式化的统计信息
     */
    fun getFormattedStats(): String {
        return buildString {
            appendLine("OkHttp缓存: ${CacheManager.formatCacheSize(okHttpCacheSize)} / ${CacheManager.formatCacheSize(okHttpMaxSize)}")
            appendLine("响应缓存: ${CacheManager.formatCacheSize(responseCacheSize)}")
            appendLine("总缓存大小: ${CacheManager.formatCacheSize(totalCacheSize)}")
            // The ratio is scaled to percent and printed with two decimals, so 0.25 becomes
            // 25.00%.
            appendLine("缓存命中率: ${String.format(Locale.CHINA, "%.2f%%", getHitRate() * 100)}")
            appendLine("请求统计: $okHttpHitCount 命中 / $okHttpRequestCount 总请求")
        }
    }
}
