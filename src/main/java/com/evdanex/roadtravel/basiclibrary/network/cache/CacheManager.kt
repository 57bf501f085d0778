/*
 * Clears and measures two caches: the OkHttp cache of the client reached through
 * NetworkManager.getRetrofitInstance(context), and the "api_response_cache" directory under
 * context.cacheDir. The clearing and size methods look the client up again on each call. They wrap
 * their work in try/catch, log failures and return false, 0 or a default NetworkCacheStats instead
 * of throwing. clearAllCache evicts the OkHttp cache and then calls clearResponseCache, while
 * getCacheStats adds the directory size to the OkHttp figures.
 */
package com.evdanex.roadtravel.basiclibrary.network.cache

import android.content.Context
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.network.NetworkManager
import java.io.File
import kotlin.io.deleteRecursively
import kotlin.io.walkTopDown
import okhttp3.Request

/**
 * 缓存管理器
 * 提供缓存清理、统计等功能
 */
object CacheManager {
    
    private const val TAG = "CacheManager"
    
    /**
     * 清除所有缓存
     * @param context 应用上下文
     * @return 清除是否成功
     */
    fun clearAllCache(context: Context): Boolean {
        // A true result only means nothing threw: the Boolean returned by clearResponseCache does
        // not change it.
        return try {
            LogManager.i(TAG, "开始清除所有网络缓存")
            
            // 清除OkHttp缓存
            val retrofitManager = NetworkManager.getRetrofitInstance(context)
            val cache = retrofitManager.getOkHttpClient().cache
            // A client built without a cache gives null here, and eviction is skipped.
            cache?.evictAll()
            
            // 清除应用缓存目录
            clearResponseCache(context)
            
            LogManager.i(TAG, "所有网络缓存清除完成")
            true
        } catch (e: Exception) {
            LogManager.e(TAG, "清除网络缓存失败", e)
            false
        }
    }
    
    /**
     * 清除响应缓存
     * @param context 应用上下文
     * @return 清除是否成功
     */
    fun clearResponseCache(context: Context): Boolean {
        return try {
            LogManager.d(TAG, "清除响应缓存")
            val cacheDir = File(context.cacheDir, "api_response_cache")
            if (cacheDir.exists()) {
                // deleteRecursively returns false if any entry could not be deleted; files already
                // removed stay removed.
                val success = cacheDir.deleteRecursively()
                LogManager.d(TAG, "响应缓存清除${if (success) "成功" else "失败"}")
                success
            } else {
                LogManager.d(TAG, "响应缓存目录不存在")
                // A missing directory counts as already cleared.
                true
            }
        } catch (e: Exception) {
            LogManager.e(TAG, "清除响应缓存失败", e)
            false
        }
    }
    
    /**
     * 清除特定URL的缓存
     * @param context 应用上下文
     * @param url API地址
     * @return 清除是否成功
     */
    fun clearUrlCache(context: Context, url: String): Boolean {
        return try {
            LogManager.d(TAG, "清除URL缓存: $url")
            val retrofitManager = NetworkManager.getRetrofitInstance(context)
            // Building the Request below throws IllegalArgumentException for a string that is not
            // an http or https URL, which the catch turns into false.
            val cache = retrofitManager.getOkHttpClient().cache
            
            // 构建请求以校验URL格式
            val request = Request.Builder()
                .url(url)
                .build()
            
            // 遍历缓存中的URL，移除包含该地址的条目
            val cachedUrls = cache?.urls()
            while (cachedUrls?.hasNext() == true) {
                val cachedUrl = cachedUrls.next()
                if (cachedUrl.contains(url)) {
                    LogManager.d(TAG, "找到匹配的缓存URL: $cachedUrl")
                    cachedUrls.remove()
                }
            }
            
            LogManager.d(TAG, "URL缓存清除完成: $url")
            // Returns true even when nothing matched or there is no cache.
            true
        } catch (e: Exception) {
            LogManager.e(TAG, "清除URL缓存失败: $url", e)
            false
        }
    }
    
    /**
     * 获取缓存统计信息
     * @param context 应用上下文
     * @return 缓存统计信息，包含大小、命中率等
     */
    fun getCacheStats(context: Context): NetworkCacheStats {
        return try {
            val retrofitManager = NetworkManager.getRetrofitInstance(context)
            val cacheStats = retrofitManager.getNetworkCache().getCacheStats()
            
            // 计算文件缓存大小
            val fileCacheSize = calculateDirectorySize(File(context.cacheDir, "api_response_cache"))
            
            // The total is OkHttp bytes plus directory bytes, e.g. 2048 + 1024 = 3072.
            NetworkCacheStats(
                okHttpCacheSize = cacheStats.size,
                okHttpMaxSize = cacheStats.maxSize,
                okHttpHitCount = cacheStats.hitCount,
                okHttpRequestCount = cacheStats.requestCount,
                responseCacheSize = fileCacheSize,
                totalCacheSize = cacheStats.size + fileCacheSize
            )
        } catch (e: Exception) {
            LogManager.e(TAG, "获取缓存统计信息失败", e)
            // Any failure yields a default-constructed NetworkCacheStats.
            NetworkCacheStats()
        }
    }
    
    /**
     * 计算目录大小
     * @param directory 目录
     * @return 目录大小(字节)
     */
    private fun calculateDirectorySize(directory: File): Long {
        var size = 0L
        if (directory.exists()) {
            // walkTopDown visits nested folders too; only regular files add their length, and a
            // missing directory gives 0.
            directory.walkTopDown().forEach { file ->
                if (file.isFile) {
                    size += file.length()
                }
            }
        }
        return size
    }
    
    /**
     * 获取缓存大小信息
     * @param context 应用上下文
     * @return 缓存大小(字节)
     */
    fun getCacheSize(context: Context): Long {
        return try {
            val retrofitManager = NetworkManager.getRetrofitInstance(context)
            val cache = retrofitManager.getOkHttpClient().cache
            // Counts only the OkHttp cache, not the api_response_cache directory; a null cache
            // gives 0.
            cache?.size() ?: 0L
        } catch (e: Exception) {
            LogManager.e(TAG, "获取缓存大小失败", e)
            0L
        }
    }
    
    /**
     * 格式化缓存大小显示
     * @param bytes 字节数
     * @return 格式化后的字符串
     */
    fun formatCacheSize(bytes: Long): String {
        val units = arrayOf("B", "KB", "MB", "GB")
        var size = bytes.toDouble()
        var unitIndex = 0
        
        // Divides by 1024 until the value is below 1024 or the unit is GB, the last one: 1536
        // becomes "1.50 KB", while values past 1024 GB stay in GB.
        while (size >= 1024 && unitIndex < units.size - 1) {
            size /= 1024
            unitIndex++
        }
        
        // format without a Locale uses the default locale, so the decimal separator can be a
        // comma.
        return "%.2f %s".format(size, units[unitIndex])
    }
}
