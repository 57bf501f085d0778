/*
 * Holds cache counters and derives a hit rate and readable sizes from them; formatBytes serves
 * both size getters.
 */
package com.evdanex.roadtravel.basiclibrary.network.cache

import java.util.Locale

/**
 * 缓存统计信息
 */
data class CacheStats(
    val size: Long = 0L,           // 缓存大小(字节)
    val maxSize: Long = 0L,        // 最大缓存大小(字节)
    val hitCount: Int = 0,         // 缓存命中次数
    val requestCount: Int = 0,     // 总请求次数
    val networkCount: Int = 0      // 网络请求次数
) {
    /**
     * 获取缓存命中率
     */
    fun getHitRate(): Double {
        // Zero requests give 0.0 instead of dividing by zero; 3 hits out of 4 requests give 0.75.
        return if (requestCount > 0) {
            hitCount.toDouble() / requestCount.toDouble()
        } else {
            0.0
        }
    }
    
    /**
     * 获取格式化的缓存大小
     */
    fun getFormattedSize(): String {
        return formatBytes(size)
    }
    
    /**
     * 获取格式化的最大缓存大小
     */
    fun getFormattedMaxSize(): String {
        return formatBytes(maxSize)
    }
    
    private fun formatBytes(bytes: Long): String {
        val kb = bytes / 1024.0
        val mb = kb / 1024.0
        val gb = mb / 1024.0
        
        // The largest unit that reaches 1.0 is used: 1536 bytes gives kb 1.5 and "1.50 KB", while
        // 512 gives "512 B". The default locale sets the decimal separator.
        return when {
            gb >= 1.0 -> String.format(Locale.getDefault(), "%.2f GB", gb)
            mb >= 1.0 -> String.format(Locale.getDefault(), "%.2f MB", mb)
            kb >= 1.0 -> String.format(Locale.getDefault(), "%.2f KB", kb)
            else -> "$bytes B"
        }
    }
}
