/*
 * Wraps an OkHttp disk Cache kept in an http_cache folder under the app cache directory, built
 * lazily so constructing the class does no disk work. The directory and the Cache come from two
 * lazy properties; the first access to either, through initAsync on an IO coroutine or through any
 * getter, builds them, and createCacheInstance sets the isInitialized flag. The other methods
 * delegate to the Cache and turn I/O errors into logs or defaults such as 0 or default stats.
 */
package com.evdanex.roadtravel.basiclibrary.network.cache

import android.content.Context
import android.util.Log
import com.evdanex.roadtravel.basiclibrary.network.config.NetworkConfig
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Cache

/**
 * 网络缓存管理类
 * 基于 OkHttp Cache 的网络响应缓存
 * 支持异步初始化，避免阻塞主线程
 */
class NetworkCache(private val context: Context) {

    // 使用延迟初始化，避免在构造函数中阻塞
    private val cacheDir: File by lazy {
        createCacheDirectory()
    }

    // 使用延迟初始化，避免在构造函数中阻塞
    private val cacheInstance: Cache by lazy {
        // Kotlin's default lazy is synchronized, so a race between initAsync and another caller
        // still builds only one Cache; building it also forces cacheDir.
        createCacheInstance()
    }

    // 初始化状态标志
    @Volatile
    private var isInitialized = false

    /**
     * 创建缓存目录（同步操作，但很快）
     */
    private fun createCacheDirectory(): File {
        val dir = File(context.cacheDir, "http_cache")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /**
     * 创建缓存实例（可能较慢，使用延迟初始化）
     */
    private fun createCacheInstance(): Cache {
        val cache = Cache(cacheDir, NetworkConfig.cacheSize)
        isInitialized = true
        return cache
    }

    /**
     * 异步初始化缓存（可选调用）
     * 在后台线程预热缓存，避免首次访问时阻塞
     */
    fun initAsync() {
        // The launched job is not returned to the caller; isInitialized() reports when the Cache
        // has been built.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // 触发延迟初始化
                cacheDir // 确保目录已创建
                cacheInstance // 确保缓存实例已创建
            } catch (e: Exception) {
                Log.w("NetworkCache", "异步初始化失败: ${e.message}")
            }
        }
    }

    /**
     * 检查缓存是否已初始化
     */
    fun isInitialized(): Boolean = isInitialized

    /**
     * 获取缓存实例
     */
    fun getCache(): Cache = cacheInstance

    /**
     * 清除所有缓存
     */
    fun clearCache() {
        try {
            cacheInstance.evictAll()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * 获取缓存大小
     */
    fun getCacheSize(): Long {
        // size() reports the bytes currently stored; an IOException gives 0 instead of
        // propagating.
        return try {
            cacheInstance.size()
        } catch (e: IOException) {
            0L
        }
    }

    /**
     * 获取缓存目录
     */
    fun getCacheDirectory(): File = cacheDir

    /**
     * 判断是否有缓存（仅检查缓存是否非空，不区分URL）
     */
    fun hasCachedResponse(url: String): Boolean {
        return try {
            cacheInstance.size() > 0
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 获取所有缓存的URL列表
     */
    fun getCachedUrls(): List<String> {
        return try {
            // 注意：OkHttp Cache没有提供获取所有URL的方法
            // 这里返回空列表，如果需要此功能可以实现自定义缓存
            ArrayList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * 获取缓存统计信息（只读快照）
     */
    fun getCacheStats(): CacheStats {
        // Any exception, including one thrown while first creating the Cache, yields a CacheStats
        // built from its defaults.
        return try {
            CacheStats(
                size = cacheInstance.size(),
                maxSize = cacheInstance.maxSize(),
                hitCount = cacheInstance.hitCount(),
                requestCount = cacheInstance.requestCount(),
                networkCount = cacheInstance.networkCount()
            )
        } catch (e: Exception) {
            CacheStats()
        }
    }

    /**
     * 关闭缓存
     */
    fun close() {
        try {
            cacheInstance.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
