/*
 * Sets up and fronts Coil 3 image loading as a process-wide singleton. init picks a config, which
 * is either the caller's or a debug or release default chosen from the app's debuggable flag. It
 * then resolves an OkHttpClient, builds an ImageLoaderInstance and registers a factory with Coil's
 * SingletonImageLoader. The cache and status methods delegate to imageLoaderInstance and fall back
 * to no-ops, null, false or a fixed message while it is absent. Both getImageLoader(context) and
 * getImageLoaderInstance call init with defaults on first use, and cleanup resets the shared state
 * so that init can run again.
 */
package com.evdanex.roadtravel.basiclibrary.image

import android.content.Context
import coil3.ImageLoader
import coil3.SingletonImageLoader
import com.evdanex.roadtravel.basiclibrary.image.config.ImageCacheConfig
import com.evdanex.roadtravel.basiclibrary.image.config.ImageConfig
import com.evdanex.roadtravel.basiclibrary.image.loader.ImageLoaderFactory
import com.evdanex.roadtravel.basiclibrary.image.loader.ImageLoaderInstance
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.network.NetworkManager
import okhttp3.OkHttpClient

/**
 * 图片加载框架管理器
 * 基于Coil 3.x，提供统一的初始化、配置管理、实例管理和缓存管理功能
 * 
 * 核心功能：
 * - 统一的初始化和配置管理
 * - ImageLoader实例管理和复用
 * - 提供全局访问接口
 * - 缓存策略管理和优化
 * - 环境配置自动化
 * - 与现有NetworkManager集成
 */
object ImageManager {
    
    /**
     * 初始化状态
     */
    @Volatile
    var isInitialized: Boolean = false
        /**
         * Only init sets this to true, and only as its final step. If any earlier step throws, it
         * stays false and the next init call runs every step again.
         */
        private set
    
    /**
     * 当前配置
     */
    @Volatile
    var currentConfig: ImageConfig.ImageLoadConfig? = null
        /**
         * This is assigned early in init, so it can already hold the new config when a later step
         * throws and isInitialized is still false.
         */
        private set
    
    /**
     * ImageLoader实例管理器
     */
    @Volatile
    private var imageLoaderInstance: ImageLoaderInstance? = null
    
    /**
     * 缓存的OkHttpClient实例
     */
    @Volatile
    private var cachedOkHttpClient: OkHttpClient? = null
    
    /**
     * 初始化图片加载框架
     * 配置Coil全局设置，建立与NetworkManager的集成，初始化缓存系统
     * 
     * @param context 应用上下文
     * @param config 自定义配置，为空时使用默认配置
     * @param okHttpClient 自定义OkHttpClient，为空时尝试从NetworkManager获取
     */
    fun init(
        context: Context,
        config: ImageConfig.ImageLoadConfig? = null,
        okHttpClient: OkHttpClient? = null
    ) {
        // Once init has succeeded, later calls are ignored even if they pass a different config or
        // client. cleanup must run first for new settings to apply.
        if (isInitialized) {
            LogManager.tag("Image").w("ImageManager已经初始化，跳过重复初始化")
            return
        }
        
        try {
            LogManager.tag("Image").d("开始初始化图片加载框架")
            
            // 1. 使用自定义配置或获取默认配置
            val finalConfig = config ?: getDefaultConfig(context, okHttpClient)
            // The config is published before the client is resolved. A default config built above
            // only sees the caller's okHttpClient, not one taken from NetworkManager.
            ImageConfig.setConfig(finalConfig)
            currentConfig = finalConfig
            
            LogManager.tag("Image").i("图片加载配置设置完成: ${finalConfig.environment.name}")
            
            // 2. 设置OkHttpClient (自定义的或从NetworkManager获取)
            val finalOkHttpClient = getOkHttpClient(context, okHttpClient)
            // A non-null client here can be either the caller's or one fetched from
            // NetworkManager. With null, the loaders get no client from this object.
            if (finalOkHttpClient != null) {
                LogManager.tag("Image").d("使用自定义OkHttpClient")
            } else {
                LogManager.tag("Image").d("使用默认网络配置")
            }
            
            // 3. 初始化ImageLoader实例 (单例管理)
            imageLoaderInstance = ImageLoaderInstance.getInstance(context, finalConfig, finalOkHttpClient)
            
            // 4. 配置Coil的全局ImageLoader
            configureSingletonImageLoader(context, finalConfig, finalOkHttpClient)
            
            // 5. 预初始化ImageLoader (可选)
            if (shouldPreInitialize()) {
                // This runs only when the config's environment is DEBUG, and it uses the
                // imageLoaderInstance assigned just above.
                preInitializeImageLoader()
            }
            
            // 6. 标记为已初始化
            isInitialized = true
            
            LogManager.tag("Image").i("图片加载框架初始化完成")
            
        } catch (e: Exception) {
            LogManager.tag("Image").e(e, "图片加载框架初始化失败")
            // The exception is rethrown after logging, so the caller sees the failure while
            // isInitialized remains false.
            throw e
        }
    }
    
    /**
     * 获取ImageLoader实例
     * 返回配置好的Coil ImageLoader，使用单例模式
     * 
     * @param context Context实例
     * @return ImageLoader 配置好的图片加载器
     */
    fun getImageLoader(context: Context): ImageLoader {
        if (!isInitialized) {
            LogManager.tag("Image").w("图片加载框架未初始化，使用默认配置")
            // Any exception from this default init propagates out of getImageLoader.
            init(context) // 使用默认配置初始化
        }
        
        // This falls back to Coil's own singleton, which configureSingletonImageLoader gave a
        // factory during init.
        return imageLoaderInstance?.getImageLoader() ?: SingletonImageLoader.get(context)
    }
    
    /**
     * 获取指定类型的ImageLoader实例
     * 
     * @param context Context实例
     * @param type ImageLoader类型
     * @return ImageLoader
     */
    fun getImageLoader(context: Context, type: ImageLoaderFactory.LoaderType): ImageLoader {
        // This overload never checks isInitialized and passes no custom client, so it uses the
        // cached client or NetworkManager's client, or null.
        val okHttpClient = getOkHttpClient(context, null)
        return ImageLoaderFactory.createByType(type, context, okHttpClient)
    }
    
    /**
     * 获取ImageLoaderInstance实例
     * 用于管理和监控ImageLoader
     * 
     * @param context Context实例
     * @return ImageLoaderInstance
     */
    fun getImageLoaderInstance(context: Context): ImageLoaderInstance {
        if (!isInitialized) {
            LogManager.tag("Image").w("图片加载框架未初始化，使用默认配置")
            init(context)
        }
        
        // If the field is null, the instance is obtained from context alone, without the config or
        // client.
        return imageLoaderInstance ?: ImageLoaderInstance.getInstance(context)
    }
    
    /**
     * 清理所有图片缓存
     * 同时清理内存缓存和磁盘缓存
     */
    fun clearAllCache() {
        // Before init, or after cleanup, imageLoaderInstance is null and this call does nothing.
        imageLoaderInstance?.clearCache()
        LogManager.tag("Image").i("所有图片缓存已清理")
    }
    
    /**
     * 清理内存缓存
     */
    fun clearMemoryCache() {
        imageLoaderInstance?.clearMemoryCache()
        LogManager.tag("Image").i("图片内存缓存已清理")
    }
    
    /**
     * 清理磁盘缓存
     * 清理本地磁盘缓存文件
     */
    fun clearDiskCache() {
        imageLoaderInstance?.clearDiskCache()
        LogManager.tag("Image").i("图片磁盘缓存已清理")
    }
    
    /**
     * 获取缓存统计信息
     * 
     * @return CacheStats 缓存统计信息
     */
    fun getCacheStats(): ImageCacheConfig.CacheStats? {
        return imageLoaderInstance?.getCacheStats()
    }
    
    /**
     * 获取缓存使用报告
     * 
     * @return String 格式化的缓存报告
     */
    fun getCacheUsageReport(): String {
        return imageLoaderInstance?.getCacheUsageReport() ?: "图片加载框架未初始化"
    }
    
    /**
     * 检查缓存健康状态
     * 
     * @param context Context实例
     * @return Boolean 缓存是否健康
     */
    fun checkCacheHealth(context: Context): Boolean {
        // Returns false whenever no instance exists.
        return imageLoaderInstance?.checkCacheHealth() ?: false
    }
    
    /**
     * 优化缓存配置
     * 根据设备状态自动调整缓存配置
     * 
     * @param context Context实例
     */
    fun optimizeCacheConfig(context: Context) {
        try {
            // The device-derived config replaces the current one. The instance is then reset and
            // rebuilt with it, while isInitialized and the Coil singleton factory stay untouched.
            val optimalConfig = ImageCacheConfig.optimizeCacheConfig(context)
            ImageConfig.setConfig(optimalConfig)
            currentConfig = optimalConfig
            
            // 重新初始化ImageLoader实例
            ImageLoaderInstance.reset()
            imageLoaderInstance = ImageLoaderInstance.getInstance(
                context, 
                optimalConfig, 
                getOkHttpClient(context, null)
            )
            
            LogManager.tag("Image").i("缓存配置已优化")
            
        } catch (e: Exception) {
            // Unlike init, failures here are swallowed. If the rebuild throws after setConfig, the
            // new config is recorded but the old instance, or none, remains.
            LogManager.tag("Image").e(e, "缓存配置优化失败")
        }
    }
    
    /**
     * 获取框架状态
     */
    fun getStatus(context: Context): ImageStatus {
        // Cache health is queried only after a successful init; otherwise it is reported as false.
        return ImageStatus(
            isInitialized = isInitialized,
            currentConfig = currentConfig,
            cacheStats = getCacheStats(),
            cacheHealthy = if (isInitialized) checkCacheHealth(context) else false
        )
    }
    
    /**
     * 获取默认配置
     */
    private fun getDefaultConfig(
        context: Context,
        okHttpClient: OkHttpClient?
    ): ImageConfig.ImageLoadConfig {
        // The debuggable flag of the running app decides between the debug and release defaults.
        return if (isDebugBuild(context)) {
            ImageConfig.createDebugConfig(okHttpClient)
        } else {
            ImageConfig.createReleaseConfig(okHttpClient)
        }
    }
    
    /**
     * 获取OkHttpClient实例
     */
    private fun getOkHttpClient(context: Context, customOkHttpClient: OkHttpClient?): OkHttpClient? {
        // 1. 使用自定义的OkHttpClient
        customOkHttpClient?.let { return it }
        
        // 2. 使用缓存的OkHttpClient
        cachedOkHttpClient?.let { return it }
        
        // 3. 尝试从NetworkManager获取
        return try {
            // This is reached only with no custom or cached client. A successful lookup is cached
            // until cleanup, while an uninitialized NetworkManager caches nothing, so a later call
            // asks again.
            if (NetworkManager.isInitialized) {
                val retrofit = NetworkManager.getRetrofitInstance(context)
                retrofit.getOkHttpClient().also {
                    cachedOkHttpClient = it
                    LogManager.tag("Image").d("从NetworkManager获取OkHttpClient成功")
                }
            } else {
                LogManager.tag("Image").d("NetworkManager未初始化，使用默认网络配置")
                null
            }
        } catch (e: Exception) {
            // Any exception from the Retrofit lookup is downgraded to a warning and a null client.
            LogManager.tag("Image").w(e, "无法获取NetworkManager的OkHttpClient，使用默认配置")
            null
        }
    }
    
    /**
     * 配置Coil单例ImageLoader
     */
    private fun configureSingletonImageLoader(
        context: Context, 
        config: ImageConfig.ImageLoadConfig,
        okHttpClient: OkHttpClient?
    ) {
        try {
            // 配置Coil使用我们的自定义ImageLoader工厂
            SingletonImageLoader.setSafe { 
                // The lambda captures this context and client, and it runs only when Coil creates
                // its singleton loader.
                ImageLoaderFactory.createDefault(context, okHttpClient) 
            }
            
            LogManager.tag("Image").d("Coil单例ImageLoader配置完成")
        } catch (e: Exception) {
            LogManager.tag("Image").w(e, "Coil单例ImageLoader配置失败")
        }
    }
    
    /**
     * 检查是否应该预初始化
     */
    private fun shouldPreInitialize(): Boolean {
        // 仅在调试环境下预初始化
        return currentConfig?.environment == ImageConfig.Environment.DEBUG
    }
    
    /**
     * 预初始化ImageLoader
     * 预热ImageLoader实例，失败时退回懒加载
     */
    private fun preInitializeImageLoader() {
        try {
            LogManager.tag("Image").d("开始预初始化ImageLoader")
            // A warmUp failure is caught below, so init still completes and the loader is created
            // on first use instead.
            imageLoaderInstance?.warmUp()
            LogManager.tag("Image").d("ImageLoader预初始化完成")
        } catch (e: Exception) {
            LogManager.tag("Image").w(e, "ImageLoader预初始化失败，将使用懒加载")
        }
    }
    
    /**
     * 检查是否为调试构建
     */
    private fun isDebugBuild(context: Context): Boolean {
        return try {
            // Infix "and" binds tighter than "!=", so this tests the masked FLAG_DEBUGGABLE bit.
            // Any exception is treated as a non-debug build.
            context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * 清理资源并重置状态
     */
    fun cleanup() {
        try {
            LogManager.tag("Image").i("ImageManager正在清理资源")
            
            // 清理ImageLoader资源
            imageLoaderInstance?.cleanup()
            
            // 重置状态
            ImageLoaderInstance.reset()
            isInitialized = false
            currentConfig = null
            imageLoaderInstance = null
            cachedOkHttpClient = null
            
            LogManager.tag("Image").i("ImageManager资源清理完成")
            
        } catch (e: Exception) {
            // If a step above throws, the state fields after it are left unchanged and the error
            // is only logged.
            LogManager.tag("Image").e(e, "ImageManager资源清理失败")
        }
    }
    
    /**
     * 图片加载框架状态数据类
     */
    data class ImageStatus(
        val isInitialized: Boolean,
        val currentConfig: ImageConfig.ImageLoadConfig?,
        val cacheStats: ImageCacheConfig.CacheStats?,
        val cacheHealthy: Boolean
    )
}
