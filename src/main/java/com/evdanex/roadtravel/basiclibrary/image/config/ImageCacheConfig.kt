/*
 * Builds Coil memory and disk caches sized from ImageConfig, and offers helpers that clear them,
 * read their sizes, check their health, write a usage report and derive a tuned config from free
 * heap and disk space. The object holds no state: callers pass the cache instances into every
 * helper, and a null cache counts as empty or is skipped. getCacheDirectory is shared by
 * disk-cache creation, the health check and optimization, and it creates the folder whenever it is
 * missing.
 */
package com.evdanex.roadtravel.basiclibrary.image.config

import android.content.Context
import coil3.disk.DiskCache
import coil3.memory.MemoryCache
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import java.io.File
import okio.Path.Companion.toPath

/**
 * 图片缓存配置
 * 管理内存缓存和磁盘缓存的配置
 */
object ImageCacheConfig {

    /**
     * 创建内存缓存
     */
    fun createMemoryCache(
        context: Context,
        config: ImageConfig.ImageLoadConfig
    ): MemoryCache {
        // The byte budget comes from ImageConfig for this context, and the log divides by 1024
        // twice, so the logged megabyte figure is truncated.
        val maxMemorySize = ImageConfig.getMemoryCacheSize(context)

        LogManager.tag("Image").d("创建内存缓存，最大大小: ${maxMemorySize / 1024 / 1024}MB")

        // Strong references keep entries up to the byte limit, while weak references let images
        // evicted from it still be found while something else holds them.
        return MemoryCache.Builder()
            .maxSizeBytes(maxMemorySize)
            .strongReferencesEnabled(true)
            .weakReferencesEnabled(true)
            .build()
    }

    /**
     * 创建磁盘缓存
     */
    fun createDiskCache(
        context: Context,
        config: ImageConfig.ImageLoadConfig
    ): DiskCache {
        val cacheDir = getCacheDirectory(context)
        val maxDiskSize = ImageConfig.getDiskCacheSize()

        LogManager.tag("Image").d("创建磁盘缓存，目录: ${cacheDir.absolutePath}, 最大大小: ${maxDiskSize / 1024 / 1024}MB")

        // Coil takes an okio Path, so the absolute File path is converted.
        return DiskCache.Builder()
            .directory(cacheDir.absolutePath.toPath())
            .maxSizeBytes(maxDiskSize)
            .build()
    }

    /**
     * 获取缓存目录
     */
    private fun getCacheDirectory(context: Context): File {
        // This is a subdirectory of the app cache dir, and mkdirs also creates any missing
        // parents.
        val cacheDir = File(context.cacheDir, ImageConfig.getCacheDirectoryName())

        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }

        return cacheDir
    }

    /**
     * 清理内存缓存
     */
    fun clearMemoryCache(memoryCache: MemoryCache?) {
        // Exceptions from clear are logged and swallowed, so the caller never sees a failure; a
        // null cache skips clear but still reaches the info log.
        try {
            memoryCache?.clear()
            LogManager.tag("Image").i("内存缓存已清理")
        } catch (e: Exception) {
            LogManager.tag("Image").e(e, "清理内存缓存失败")
        }
    }

    /**
     * 清理磁盘缓存
     */
    fun clearDiskCache(diskCache: DiskCache?) {
        try {
            diskCache?.clear()
            LogManager.tag("Image").i("磁盘缓存已清理")
        } catch (e: Exception) {
            LogManager.tag("Image").e(e, "清理磁盘缓存失败")
        }
    }

    /**
     * 清理所有缓存
     */
    fun clearAllCache(
        memoryCache: MemoryCache?,
        diskCache: DiskCache?
    ) {
        // Each clear has its own try, so a failure clearing memory does not stop the disk clear.
        clearMemoryCache(memoryCache)
        clearDiskCache(diskCache)
    }

    /**
     * 获取缓存统计信息
     */
    fun getCacheStats(
        memoryCache: MemoryCache?,
        diskCache: DiskCache?
    ): CacheStats {
        // Null caches report 0 for size and max. Hit and miss counts are fixed at zero, so both
        // derived hit rates come out 0.0.
        return CacheStats(
            memoryCacheSize = memoryCache?.size ?: 0L,
            memoryCacheMaxSize = memoryCache?.maxSize ?: 0L,
            memoryCacheHitCount = 0L, // MemoryCache没有hitCount属性
            memoryCacheMissCount = 0L, // MemoryCache没有missCount属性
            diskCacheSize = diskCache?.size ?: 0L,
            diskCacheMaxSize = diskCache?.maxSize ?: 0L,
            diskCacheHitCount = 0L, // DiskCache没有hitCount属性
            diskCacheMissCount = 0L // DiskCache没有missCount属性
        )
    }

    /**
     * 缓存统计信息
     */
    data class CacheStats(
        val memoryCacheSize: Long,
        val memoryCacheMaxSize: Long,
        val memoryCacheHitCount: Long,
        val memoryCacheMissCount: Long,
        val diskCacheSize: Long,
        val diskCacheMaxSize: Long,
        val diskCacheHitCount: Long,
        val diskCacheMissCount: Long
    ) {
        /**
         * 获取内存缓存命中率
         */
        fun getMemoryCacheHitRate(): Double {
            // The zero guard avoids dividing by zero; for example, 3 hits and 1 miss give 0.75.
            val totalRequests = memoryCacheHitCount + memoryCacheMissCount
            return if (totalRequests > 0) {
                memoryCacheHitCount.toDouble() / totalRequests
            } else 0.0

        }

        /**
         * 获取磁盘缓存命中率
         */
        fun getDiskCacheHitRate(): Double {
            val totalRequests = diskCacheHitCount + diskCacheMissCount
            return if (totalRequests > 0) {
                diskCacheHitCount.toDouble() / totalRequests

            } else 0.0
        }
    }

    /**
     * 检查缓存健康状态
     */
    fun checkCacheHealth(
        context: Context,
        memoryCache: MemoryCache?,
        diskCache: DiskCache?
    ): Boolean {
        // Any exception while probing is logged and reported as unhealthy.
        return try {
            // 检查内存缓存是否正常
            val memoryHealthy = memoryCache != null && memoryCache.size >= 0L &&
                               memoryCache.maxSize > 0L

            // 检查磁盘缓存是否正常
            val diskHealthy = diskCache != null && diskCache.size >= 0L &&
                             diskCache.maxSize > 0L

            // 检查缓存目录是否可用
            val cacheDir = getCacheDirectory(context)
            val dirHealthy = cacheDir.exists() && cacheDir.canRead() && cacheDir.canWrite()

            // All three checks must pass, so a single null cache makes the result false.
            val overall = memoryHealthy && diskHealthy && dirHealthy

            LogManager.tag("Image").d("缓存健康检查: 内存缓存=$memoryHealthy, 磁盘缓存=$diskHealthy, 目录=$dirHealthy, 总体=$overall")

            overall
        } catch (e: Exception) {
            LogManager.tag("Image").e(e, "缓存健康检查失败")
            false
        }
    }

    /**
     * 优化缓存配置
     */
    fun optimizeCacheConfig(context: Context): ImageConfig.ImageLoadConfig {
        // 根据设备性能动态调整缓存配置
        val runtime = Runtime.getRuntime()
        // This is maxMemory minus used heap (totalMemory minus freeMemory), meaning room the heap
        // can still use; max 512MB, total 200MB and free 50MB give 362MB.
        val availableMemory = runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()

        // The comparisons are strict, so exactly 256MB falls to 0.2 and the 362MB example lands on
        // 0.25.
        val memoryPercent = when {
            availableMemory > 512 * 1024 * 1024L -> 0.3
            availableMemory > 256 * 1024 * 1024L -> 0.25
            availableMemory > 128 * 1024 * 1024L -> 0.2
            else -> 0.15
        }

        // 根据磁盘空间调整缓存大小
        val cacheDir = getCacheDirectory(context)
        // freeSpace is the unallocated bytes on the partition that holds the cache directory.
        val availableDiskSpace = cacheDir.freeSpace

        // For example, 1.5GB free passes the 1GB test but not the 2GB one, giving 300.
        val diskCacheSizeMb = when {
            availableDiskSpace > 2 * 1024 * 1024 * 1024L -> 500L // 2GB可用空间
            availableDiskSpace > 1 * 1024 * 1024 * 1024L -> 300L // 1GB可用空间
            availableDiskSpace > 512 * 1024 * 1024L -> 200L // 512MB可用空间
            else -> 100L // 其他情况
        }

        LogManager.tag("Image").i("缓存配置优化: 内存缓存=${(memoryPercent * 100).toInt()}%, 磁盘缓存=${diskCacheSizeMb}MB")

        // Only the two cache-size fields change on a copy of currentConfig, and the result is
        // returned, not stored, so the caller must apply it.
        return ImageConfig.currentConfig.copy(
            memoryCacheSizePercent = memoryPercent,
            diskCacheSizeMB = diskCacheSizeMb
        )
    }

    /**
     * 创建缓存策略
     */
    enum class CacheCleanupStrategy {
        NEVER,          // 从不自动清理
        ON_LOW_MEMORY,  // 低内存时清理
        PERIODIC,       // 定期清理
        MANUAL          // 手动清理
    }

    /**
     * 获取缓存使用报告
     */
    fun getCacheUsageReport(
        memoryCache: MemoryCache?,
        diskCache: DiskCache?
    ): String {
        val stats = getCacheStats(memoryCache, diskCache)

        val report = buildString {
            appendLine("=== 图片缓存使用报告 ===")
            appendLine("内存缓存:")
            appendLine("  当前大小: ${stats.memoryCacheSize / 1024 / 1024}MB")
            appendLine("  最大大小: ${stats.memoryCacheMaxSize / 1024 / 1024}MB")
            // coerceAtLeast(1) keeps the division safe when max is 0, for example with a null
            // cache; integer math truncates, so 30MB of 64MB prints 46%.
            appendLine("  使用率: ${stats.memoryCacheSize * 100 / stats.memoryCacheMaxSize.coerceAtLeast(1L)}%")
            appendLine("磁盘缓存:")
            appendLine("  当前大小: ${stats.diskCacheSize / 1024 / 1024}MB")
            appendLine("  最大大小: ${stats.diskCacheMaxSize / 1024 / 1024}MB")
            appendLine("  使用率: ${stats.diskCacheSize * 100 / stats.diskCacheMaxSize.coerceAtLeast(1L)}%")
        }

        return report
    }
}
