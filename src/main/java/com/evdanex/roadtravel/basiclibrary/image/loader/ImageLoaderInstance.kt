/*
 * Builds and holds one process-wide Coil ImageLoader from an ImageLoadConfig, along with lazily
 * created memory and disk caches that it shares with the cache-maintenance helpers in
 * ImageCacheConfig. The companion object creates a single instance under a lock on the first
 * request, using the application context. Later calls return that instance and ignore their config
 * and client arguments. The caches and the loader are built only on first access, and warmUp can
 * force that early. reset shuts the loader down and drops the instance, so the next getInstance
 * builds a fresh one.
 */
package com.evdanex.roadtravel.basiclibrary.image.loader

import android.content.Context

import coil3.ComponentRegistry
import coil3.ImageLoader
import coil3.disk.DiskCache
import coil3.memory.MemoryCache
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import coil3.util.DebugLogger

import com.evdanex.roadtravel.basiclibrary.image.config.ImageCacheConfig
import com.evdanex.roadtravel.basiclibrary.image.config.ImageConfig
import com.evdanex.roadtravel.basiclibrary.image.interceptors.ImageCacheInterceptor
import com.evdanex.roadtravel.basiclibrary.image.interceptors.ImageLoggingInterceptor
import com.evdanex.roadtravel.basiclibrary.logger.LogManager

import java.io.IOException

import okhttp3.OkHttpClient

/**
 * ImageLoader实例管理器
 * 提供单例管理和配置化的ImageLoader实例
 *
 */
class ImageLoaderInstance private constructor(
    context: Context,
    private val config: ImageConfig.ImageLoadConfig,
    private val okHttpClient: OkHttpClient? = null
) {

    
    /**
     * 应用上下文
     */
    private val applicationContext: Context = context.applicationContext
    
    /**
     * 内存缓存实例
     */
    private val memoryCacheInstance: MemoryCache by lazy {
        // Created on first access by any caller, including clear or stats calls, even under a
        // strategy that leaves the memory cache out of the loader.
        ImageCacheConfig.createMemoryCache(applicationContext, config)
    }
    
    /**
     * 磁盘缓存实例
     */
    private val diskCacheInstance: DiskCache by lazy {
        ImageCacheConfig.createDiskCache(applicationContext, config)
    }
    
    /**
     * ImageLoader实例
     */
    private val imageLoaderInstance: ImageLoader by lazy {
        // Built once, on the first call to getImageLoader, warmUp or cleanup; every later call
        // gets the same object.
        createImageLoader()
    }
    
    /**
     * 创建ImageLoader实例
     */
    private fun createImageLoader(): ImageLoader {
        LogManager.tag("Image").d("开始创建ImageLoader实例")

        val builder = ImageLoader.Builder(applicationContext)
        // 网络组件与拦截器登记在同一个组件表中（Builder.components 每次调用都会整体替换）
        val components = ComponentRegistry.Builder()

        // 配置网络引擎
        val clientToUse = config.customOkHttpClient ?: okHttpClient
        if (clientToUse != null) {
            components.apply {
                // The client from the config wins over the constructor argument, so if both are
                // set the config's client is used, and the lambda hands back that same object on
                // each call.
                add(OkHttpNetworkFetcherFactory({ clientToUse }))
            }
            LogManager.tag("Image").d("使用自定义OkHttpClient")
        } else {
            // 使用默认的OkHttpNetworkFetcher
            components.apply {
                // With no client supplied, the factory is left to provide its own client.
                add(OkHttpNetworkFetcherFactory())
            }
            LogManager.tag("Image").d("使用默认OkHttpClient")
        }
        
        // 配置缓存策略
        when (config.cacheStrategy) {
            ImageConfig.CacheStrategy.MEMORY_ONLY -> {
                // Passing a lambda defers cache creation until the loader first needs it, and
                // passing null to the other cache turns that layer off for this loader.
                builder.memoryCache { memoryCacheInstance }
                builder.diskCache(null)
                LogManager.tag("Image").d("启用仅内存缓存策略")
            }
            ImageConfig.CacheStrategy.DISK_ONLY -> {
                builder.diskCache { diskCacheInstance }
                builder.memoryCache(null)
                LogManager.tag("Image").d("启用仅磁盘缓存策略")
            }
            ImageConfig.CacheStrategy.MEMORY_AND_DISK -> {
                builder.memoryCache { memoryCacheInstance }
                builder.diskCache { diskCacheInstance }
                LogManager.tag("Image").d("启用内存+磁盘缓存策略")
            }
            ImageConfig.CacheStrategy.NO_CACHE -> {
                builder.memoryCache(null)
                builder.diskCache(null)
                LogManager.tag("Image").d("禁用所有缓存")
            }
        }
        
        // 记录图片质量配置
        when (config.imageQuality) {
            // The quality setting only selects a log message; nothing is applied to the builder
            // here.
            ImageConfig.ImageQuality.LOW -> {
                LogManager.tag("Image").d("设置低质量图片配置")
            }
            ImageConfig.ImageQuality.MEDIUM -> {
                LogManager.tag("Image").d("设置中等质量图片配置")
            }
            ImageConfig.ImageQuality.HIGH -> {
                LogManager.tag("Image").d("设置高质量图片配置")
            }
        }
        
        // 添加拦截器
        components.apply {
            // 自定义缓存拦截器
            add(ImageCacheInterceptor())

            // 添加日志拦截器（开启日志或调试模式时）
            if (config.enableLogging || ImageConfig.isDebugMode()) {
                // This interceptor depends on enableLogging or debug mode, while the DebugLogger
                // below depends separately on isLoggingEnabled, so either one can be on without
                // the other.
                add(ImageLoggingInterceptor())
            }
        }
        
        // The registry holds the fetcher first, then the cache interceptor, then the optional
        // logging interceptor, in the order they were added.
        builder.components(components.build())

        // 配置日志
        if (ImageConfig.isLoggingEnabled()) {
            builder.logger(DebugLogger())
        }
        
        return builder.build()
    }
    
    /**
     * 获取ImageLoader实例
     */
    fun getImageLoader(): ImageLoader = imageLoaderInstance
    
    /**
     * 获取当前配置
     */
    fun getConfig(): ImageConfig.ImageLoadConfig = config
    
    /**
     * 获取内存缓存实例
     */
    fun getMemoryCache(): MemoryCache = memoryCacheInstance
    
    /**
     * 获取磁盘缓存实例
     */
    fun getDiskCache(): DiskCache = diskCacheInstance
    
    /**
     * 预热实例 - 提前初始化所有组件
     */
    fun warmUp() {
        // Any exception here is logged as a warning and swallowed. A Kotlin lazy whose initializer
        // threw stores no value, so the next access tries to create it again.
        try {
            LogManager.tag("Image").d("开始预热ImageLoader")
            
            // 初始化缓存实例
            memoryCacheInstance
            diskCacheInstance
            
            // 初始化ImageLoader
            imageLoaderInstance
            
            LogManager.tag("Image").i("ImageLoader预热完成")
        } catch (e: Exception) {
            LogManager.tag("Image").w(e, "ImageLoader预热失败")
        }
    }
    
    /**
     * 清理所有缓存
     */
    fun clearCache() {
        // This uses the same cache objects handed to the loader, so it also empties what the
        // loader is caching.
        ImageCacheConfig.clearAllCache(memoryCacheInstance, diskCacheInstance)
    }
    
    /**
     * 清理内存缓存
     */
    fun clearMemoryCache() {
        ImageCacheConfig.clearMemoryCache(memoryCacheInstance)
    }
    
    /**
     * 清理磁盘缓存
     */
    fun clearDiskCache() {
        ImageCacheConfig.clearDiskCache(diskCacheInstance)
    }
    
    /**
     * 获取缓存统计信息
     */
    @Throws(IOException::class)
    fun getCacheStats(): ImageCacheConfig.CacheStats {
        // Declares IOException, so callers must handle it.
        return ImageCacheConfig.getCacheStats(memoryCacheInstance, diskCacheInstance)
    }
    
    /**
     * 检查缓存健康状态
     */
    fun checkCacheHealth(): Boolean {
        return ImageCacheConfig.checkCacheHealth(applicationContext, memoryCacheInstance, diskCacheInstance)
    }
    
    /**
     * 获取缓存使用情况报告
     */
    @Throws(IOException::class)
    fun getCacheUsageReport(): String {
        return ImageCacheConfig.getCacheUsageReport(memoryCacheInstance, diskCacheInstance)
    }
    
    /**
     * 清理资源
     */
    fun cleanup() {
        // A failed shutdown is only logged, not rethrown.
        try {
            // 清理ImageLoader
            imageLoaderInstance.shutdown()
            LogManager.tag("Image").d("ImageLoader资源已清理")
        } catch (e: Exception) {
            LogManager.tag("Image").e(e, "清理ImageLoader资源失败")
        }
    }
    
    companion object {
        /**
         * Volatile lets the unlocked first read in getInstance see an instance written inside the
         * lock by another thread.
         */
        @Volatile
        private var INSTANCE: ImageLoaderInstance? = null
        
        /**
         * 获取单例实例
         */
        fun getInstance(
            context: Context,
            config: ImageConfig.ImageLoadConfig? = null,
            okHttpClient: OkHttpClient? = null
        ): ImageLoaderInstance {
            // Checked twice: two threads calling at once may both see null, but only the first to
            // take the lock creates the instance, and the second then finds it set.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ImageLoaderInstance(
                    context = context.applicationContext,
                    config = config ?: ImageConfig.currentConfig,
                    okHttpClient = okHttpClient
                ).also { INSTANCE = it }
            }
        }
        
        /**
         * 重置单例实例
         */
        fun reset() {
            // Cleanup runs inside the lock, so a concurrent getInstance waits until the old loader
            // is shut down and cleared.
            synchronized(this) {
                INSTANCE?.cleanup()
                INSTANCE = null
            }
        }
    }
}
