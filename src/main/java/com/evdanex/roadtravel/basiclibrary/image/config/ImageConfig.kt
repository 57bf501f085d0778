/*
 * Holds one process-wide image loading configuration that other code reads through derived
 * getters. The configuration starts from the defaults and changes only when setConfig replaces it
 * as a whole object. Four factory methods build preset configurations, and callers pass one of
 * them to setConfig. The getters always read the latest assignment, so any cache size read before
 * setConfig uses the default values.
 */
package com.evdanex.roadtravel.basiclibrary.image.config

import android.content.Context
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import okhttp3.OkHttpClient

/**
 * @Description 图片加载配置管理
 * @note 集中管理图片加载的环境配置、缓存策略和性能参数
 *       支持DEBUG/RELEASE环境差异化配置
 *       提供内存和磁盘缓存大小的动态计算
 */
object ImageConfig {

    /**
     * 图片加载环境类型
     */
    enum class Environment {
        DEBUG,      // 调试环境
        RELEASE     // 发布环境
    }

    /**
     * 图片质量等级
     */
    enum class ImageQuality {
        LOW,        // 低质量，节省内存
        MEDIUM,     // 中等质量，平衡内存和效果
        HIGH        // 高质量，更好的显示效果
    }

    /**
     * 缓存策略配置
     */
    enum class CacheStrategy {
        MEMORY_ONLY,        // 仅内存缓存
        DISK_ONLY,          // 仅磁盘缓存
        MEMORY_AND_DISK,    // 内存+磁盘缓存
        NO_CACHE            // 无缓存
    }

    /**
     * 图片加载配置数据类
     */
    data class ImageLoadConfig(
        // 环境设置
        val environment: Environment = Environment.RELEASE,
        
        // 质量设置
        val imageQuality: ImageQuality = ImageQuality.MEDIUM,
        
        // 缓存设置
        val cacheStrategy: CacheStrategy = CacheStrategy.MEMORY_AND_DISK,
        val memoryCacheSizePercent: Double = Defaults.MEMORY_CACHE_SIZE_PERCENT,
        val diskCacheSizeMB: Long = Defaults.DISK_CACHE_SIZE_MB,
        
        // 性能设置
        val crossfadeDurationMs: Int = Defaults.CROSSFADE_DURATION_MS,
        val placeholderFadeIn: Boolean = Defaults.PLACEHOLDER_FADE_IN,
        val errorFadeIn: Boolean = Defaults.ERROR_FADE_IN,
        
        // 功能设置
        val allowHardwareBitmaps: Boolean = Defaults.ALLOW_HARDWARE_BITMAPS,
        val allowRgb565: Boolean = Defaults.ALLOW_RGB_565,
        val enableLogging: Boolean = false, // RELEASE环境默认关闭日志
        
        // OkHttp配置
        val customOkHttpClient: OkHttpClient? = null
    )

    /**
     * 默认配置常量
     */
    object Defaults {
        /**
         * A fraction of the maximum heap, not of device RAM; getMemoryCacheSize multiplies it by
         * Runtime.maxMemory().
         */
        const val MEMORY_CACHE_SIZE_PERCENT = 0.25      // 内存缓存占总内存25%
        const val DISK_CACHE_SIZE_MB = 250L             // 磁盘缓存250MB
        const val CROSSFADE_DURATION_MS = 300           // 淡入淡出动画300ms
        const val PLACEHOLDER_FADE_IN = true            // 占位图淡入
        const val ERROR_FADE_IN = true                  // 错误图淡入
        const val ALLOW_HARDWARE_BITMAPS = true         // 允许硬件位图
        const val ALLOW_RGB_565 = false                 // 不强制使用RGB565
    }

    /**
     * 当前配置实例
     */
    var currentConfig = ImageLoadConfig()
        /**
         * The initial value uses only defaults (RELEASE, MEDIUM, MEMORY_AND_DISK, logging off), so
         * the getters return usable values even if setConfig is never called.
         */
        private set

    /**
     * 设置配置
     */
    fun setConfig(config: ImageLoadConfig) {
        // The whole object is swapped, with no merge, so any field the caller leaves out reverts
        // to its default. The log line uses the data class toString, which prints every field,
        // including the OkHttp client.
        currentConfig = config
        LogManager.tag("Image").i("图片加载配置已更新: $config")
    }

    /**
     * 获取内存缓存大小（字节）
     */
    fun getMemoryCacheSize(context: Context): Long {
        // maxMemory is the heap limit of this runtime. With a 256 MB limit and the 0.25 default,
        // the result is 64 MB; toLong drops any fractional byte.
        val totalMemory = Runtime.getRuntime().maxMemory()
        return (totalMemory * currentConfig.memoryCacheSizePercent).toLong()
    }

    /**
     * 获取磁盘缓存大小（字节）
     */
    fun getDiskCacheSize(): Long {
        // diskCacheSizeMB is a Long, so the multiplication is done in Long arithmetic. The default
        // of 250 gives 262,144,000 bytes.
        return currentConfig.diskCacheSizeMB * 1024 * 1024
    }

    /**
     * 获取缓存目录名称
     */
    fun getCacheDirectoryName(): String {
        return "image_cache"
    }

    /**
     * 检查是否为调试模式
     */
    fun isDebugMode(): Boolean {
        return currentConfig.environment == Environment.DEBUG
    }

    /**
     * 检查是否启用日志
     */
    fun isLoggingEnabled(): Boolean {
        // A DEBUG environment turns logging on even when enableLogging is false. RELEASE configs
        // log only when enableLogging is set.
        return currentConfig.enableLogging || isDebugMode()
    }

    /**
     * 创建调试用配置
     */
    fun createDebugConfig(
        okHttpClient: OkHttpClient? = null
    ): ImageLoadConfig {
        // The debug and release presets differ only in environment, quality and the logging flag.
        // All cache sizes and animation values come from Defaults.
        return ImageLoadConfig(
            environment = Environment.DEBUG,
            imageQuality = ImageQuality.HIGH,
            cacheStrategy = CacheStrategy.MEMORY_AND_DISK,
            enableLogging = true,
            customOkHttpClient = okHttpClient
        )
    }

    /**
     * 创建发布用配置
     */
    fun createReleaseConfig(
        okHttpClient: OkHttpClient? = null
    ): ImageLoadConfig {
        return ImageLoadConfig(
            environment = Environment.RELEASE,
            imageQuality = ImageQuality.MEDIUM,
            cacheStrategy = CacheStrategy.MEMORY_AND_DISK,
            enableLogging = false,
            customOkHttpClient = okHttpClient
        )
    }

    /**
     * 创建高性能配置（低内存设备）
     */
    fun createPerformanceConfig(
        okHttpClient: OkHttpClient? = null
    ): ImageLoadConfig {
        // This preset leaves enableLogging at its default of false. The memory cache shrinks to
        // 0.15 of the heap, so a 256 MB limit gives about 38.4 MB.
        return ImageLoadConfig(
            environment = Environment.RELEASE,
            imageQuality = ImageQuality.LOW,
            cacheStrategy = CacheStrategy.MEMORY_ONLY,
            memoryCacheSizePercent = 0.15,  // 更小的内存缓存
            crossfadeDurationMs = 150,      // 更快的动画
            allowRgb565 = true,             // 节省内存
            customOkHttpClient = okHttpClient
        )
    }

    /**
     * 创建高质量配置（高端设备）
     */
    fun createQualityConfig(
        okHttpClient: OkHttpClient? = null
    ): ImageLoadConfig {
        // The memory cache takes 0.35 of the heap. The disk cache is 500 MB, which
        // getDiskCacheSize turns into 524,288,000 bytes.
        return ImageLoadConfig(
            environment = Environment.RELEASE,
            imageQuality = ImageQuality.HIGH,
            cacheStrategy = CacheStrategy.MEMORY_AND_DISK,
            memoryCacheSizePercent = 0.35,  // 更大的内存缓存
            diskCacheSizeMB = 500L,         // 更大的磁盘缓存
            allowRgb565 = false,            // 使用ARGB8888获得更好质量
            customOkHttpClient = okHttpClient
        )
    }
}
