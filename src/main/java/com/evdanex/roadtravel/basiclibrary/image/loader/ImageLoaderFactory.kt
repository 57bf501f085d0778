/*
 * Builds Coil ImageLoaders for common usage scenarios. Most create methods take
 * ImageConfig.currentConfig and override a few fields with copy; the performance preset uses
 * createPerformanceConfig instead. Each method then logs and passes the config, with the context
 * and optional OkHttpClient, to ImageLoaderInstance.getInstance and calls getImageLoader on the
 * result. createByType maps a LoaderType to one of these methods. getRecommendedType picks a
 * LoaderType from image size, loading context and network condition, so the two can be chained.
 * getFactoryInfo lists every LoaderType with a text description.
 */
package com.evdanex.roadtravel.basiclibrary.image.loader

import android.content.Context

import coil3.ImageLoader

import com.evdanex.roadtravel.basiclibrary.image.config.ImageConfig
import com.evdanex.roadtravel.basiclibrary.logger.LogManager

import okhttp3.OkHttpClient

/**
 * 图片加载器工厂类
 * 提供不同场景下的ImageLoader创建
 */
object ImageLoaderFactory {

    /**
     * 创建默认图片加载器
     * @param context 应用上下文
     * @param okHttpClient OkHttpClient实例（可选）
     * @return 默认配置的ImageLoader
     */
    fun createDefault(
        context: Context,
        okHttpClient: OkHttpClient? = null
    ): ImageLoader {
        // Unlike the other presets, this passes the current config through unchanged and logs
        // nothing.
        val config = ImageConfig.currentConfig
        return ImageLoaderInstance.getInstance(context, config, okHttpClient).getImageLoader()
    }

    /**
     * 创建头像专用图片加载器
     * @param context 应用上下文
     * @param okHttpClient OkHttpClient实例（可选）
     * @return 头像优化的ImageLoader
     */
    fun createAvatarLoader(
        context: Context,
        okHttpClient: OkHttpClient? = null
    ): ImageLoader {
        // Only the listed fields differ from currentConfig. Everything else, such as the disk
        // cache size, is carried over, and currentConfig itself stays unchanged.
        val config = ImageConfig.currentConfig.copy(
            imageQuality = ImageConfig.ImageQuality.MEDIUM,
            cacheStrategy = ImageConfig.CacheStrategy.MEMORY_AND_DISK,
            memoryCacheSizePercent = 0.15,
            crossfadeDurationMs = 200,
            allowRgb565 = true
        )

        LogManager.tag("Image").d("创建头像专用ImageLoader")
        return ImageLoaderInstance.getInstance(context, config, okHttpClient).getImageLoader()
    }

    /**
     * 创建缩略图专用图片加载器
     * @param context 应用上下文
     * @param okHttpClient OkHttpClient实例（可选）
     * @return 缩略图优化的ImageLoader
     */
    fun createThumbnailLoader(
        context: Context,
        okHttpClient: OkHttpClient? = null
    ): ImageLoader {
        // MEMORY_ONLY strategy with the smallest memory share of the presets here (0.1, against
        // 0.15 for avatars and 0.35 for high quality).
        val config = ImageConfig.currentConfig.copy(
            imageQuality = ImageConfig.ImageQuality.LOW,
            cacheStrategy = ImageConfig.CacheStrategy.MEMORY_ONLY,
            memoryCacheSizePercent = 0.1,
            crossfadeDurationMs = 100,
            allowRgb565 = true
        )

        LogManager.tag("Image").d("创建缩略图专用ImageLoader")
        return ImageLoaderInstance.getInstance(context, config, okHttpClient).getImageLoader()
    }

    /**
     * 创建高质量图片加载器
     * @param context 应用上下文
     * @param okHttpClient OkHttpClient实例（可选）
     * @return 高质量优化的ImageLoader
     */
    fun createHighQualityLoader(
        context: Context,
        okHttpClient: OkHttpClient? = null
    ): ImageLoader {
        // This is the only preset that also overrides diskCacheSizeMB (500) and sets allowRgb565
        // to false.
        val config = ImageConfig.currentConfig.copy(
            imageQuality = ImageConfig.ImageQuality.HIGH,
            cacheStrategy = ImageConfig.CacheStrategy.MEMORY_AND_DISK,
            memoryCacheSizePercent = 0.35,
            diskCacheSizeMB = 500L,
            crossfadeDurationMs = 400,
            allowRgb565 = false
        )

        LogManager.tag("Image").d("创建高质量ImageLoader")
        return ImageLoaderInstance.getInstance(context, config, okHttpClient).getImageLoader()
    }

    /**
     * 创建性能优化图片加载器
     * @param context 应用上下文
     * @param okHttpClient OkHttpClient实例（可选）
     * @return 性能优化的ImageLoader
     */
    fun createPerformanceLoader(
        context: Context,
        okHttpClient: OkHttpClient? = null
    ): ImageLoader {
        // Built by ImageConfig.createPerformanceConfig rather than by copying currentConfig here.
        // The same okHttpClient goes both to that call and to getInstance.
        val config = ImageConfig.createPerformanceConfig(okHttpClient)

        LogManager.tag("Image").d("创建性能优先ImageLoader")
        return ImageLoaderInstance.getInstance(context, config, okHttpClient).getImageLoader()
    }

    /**
     * 创建离线图片加载器
     * @param context 应用上下文
     * @param okHttpClient OkHttpClient实例（可选）
     * @return 离线模式ImageLoader
     */
    fun createOfflineLoader(
        context: Context,
        okHttpClient: OkHttpClient? = null
    ): ImageLoader {
        // Only cacheStrategy is overridden, to MEMORY_AND_DISK. Every other field comes from
        // currentConfig.
        val config = ImageConfig.currentConfig.copy(
            cacheStrategy = ImageConfig.CacheStrategy.MEMORY_AND_DISK
        )

        LogManager.tag("Image").d("创建离线模式ImageLoader")
        return ImageLoaderInstance.getInstance(context, config, okHttpClient).getImageLoader()
    }

    /**
     * 根据类型创建图片加载器
     * @param type 图片加载器类型
     * @param context 应用上下文
     * @param okHttpClient OkHttpClient实例（可选）
     * @return 对应类型的ImageLoader
     */
    fun createByType(
        type: LoaderType,
        context: Context,
        okHttpClient: OkHttpClient? = null
    ): ImageLoader {
        // This when is exhaustive over LoaderType and used as a value. Adding a constant stops
        // compilation here and in getTypeDescription until a branch is added.
        return when (type) {
            LoaderType.DEFAULT -> createDefault(context, okHttpClient)
            LoaderType.AVATAR -> createAvatarLoader(context, okHttpClient)
            LoaderType.THUMBNAIL -> createThumbnailLoader(context, okHttpClient)
            LoaderType.HIGH_QUALITY -> createHighQualityLoader(context, okHttpClient)
            LoaderType.PERFORMANCE -> createPerformanceLoader(context, okHttpClient)
            LoaderType.OFFLINE -> createOfflineLoader(context, okHttpClient)
        }
    }

    /**
     * 获取推荐的图片加载器类型
     * @param imageSize 图片尺寸
     * @param loadingContext 加载上下文
     * @param networkCondition 网络状况
     * @return 推荐的图片加载器类型
     */
    fun getRecommendedType(
        imageSize: ImageSize = ImageSize.MEDIUM,
        loadingContext: LoadingContext = LoadingContext.NORMAL,
        networkCondition: NetworkCondition = NetworkCondition.GOOD
    ): LoaderType {
        // Branches are tested top to bottom and the first match wins, so size and context presets
        // take priority over the network. SMALL + AVATAR on a POOR network still gives AVATAR, and
        // LARGE + DETAIL while OFFLINE gives HIGH_QUALITY. PERFORMANCE_CRITICAL while OFFLINE
        // gives PERFORMANCE, because that branch comes first. The defaults MEDIUM, NORMAL and GOOD
        // match nothing and yield DEFAULT.
        return when {
            // 头像场景
            imageSize == ImageSize.SMALL && loadingContext == LoadingContext.AVATAR ->
                LoaderType.AVATAR

            // 列表缩略图
            imageSize == ImageSize.SMALL && loadingContext == LoadingContext.LIST ->
                LoaderType.THUMBNAIL

            // 详情页大图
            imageSize == ImageSize.LARGE && loadingContext == LoadingContext.DETAIL ->
                LoaderType.HIGH_QUALITY

            // 网络状况差
            networkCondition == NetworkCondition.POOR || loadingContext == LoadingContext.PERFORMANCE_CRITICAL ->
                LoaderType.PERFORMANCE

            // 离线或网络不可用
            networkCondition == NetworkCondition.OFFLINE ->
                LoaderType.OFFLINE

            // 默认情况
            else -> LoaderType.DEFAULT
        }
    }

    /**
     * 创建自定义配置的图片加载器
     * @param context 应用上下文
     * @param configBuilder 配置构建函数
     * @param okHttpClient OkHttpClient实例（可选）
     * @return 自定义配置的ImageLoader
     */
    fun createCustom(
        context: Context,
        configBuilder: ImageConfig.ImageLoadConfig.() -> ImageConfig.ImageLoadConfig,
        okHttpClient: OkHttpClient? = null
    ): ImageLoader {
        // configBuilder runs with currentConfig as its receiver and must return the config to use,
        // for example { copy(crossfadeDurationMs = 0) }. Whatever it returns, even currentConfig
        // itself, goes straight to getInstance.
        val config = ImageConfig.currentConfig.configBuilder()
        LogManager.tag("Image").d("创建自定义配置ImageLoader")
        return ImageLoaderInstance.getInstance(context, config, okHttpClient).getImageLoader()
    }

    /**
     * 获取工厂信息
     * @return 工厂信息字符串
     */
    fun getFactoryInfo(): String {
        return buildString {
            appendLine("=== ImageLoader工厂信息 ===")
            appendLine("支持的加载器类型:")
            // values() follows declaration order, so the listing matches the order of LoaderType.
            LoaderType.values().forEach { type ->
                appendLine("  - ${type.name}: ${getTypeDescription(type)}")
            }
        }
    }

    private fun getTypeDescription(type: LoaderType): String {
        return when (type) {
            LoaderType.DEFAULT -> "默认配置，适合大多数场景"
            LoaderType.AVATAR -> "头像专用，小尺寸快速加载"
            LoaderType.THUMBNAIL -> "缩略图专用，低质量快速显示"
            LoaderType.HIGH_QUALITY -> "高质量图片，适合详情页"
            LoaderType.PERFORMANCE -> "性能优先，最小资源占用"
            LoaderType.OFFLINE -> "离线模式，仅使用缓存"
        }
    }

    /**
     * 图片加载器类型枚举
     */
    enum class LoaderType {
        DEFAULT,      // 默认类型
        AVATAR,       // 头像类型
        THUMBNAIL,    // 缩略图类型
        HIGH_QUALITY, // 高质量类型
        PERFORMANCE,  // 性能优化类型
        OFFLINE       // 离线模式类型
    }

    /**
     * 图片尺寸枚举
     */
    enum class ImageSize {
        /**
         * Only SMALL and LARGE are tested in getRecommendedType. MEDIUM always falls through to
         * the network and context rules.
         */
        SMALL,   // 小尺寸 (如头像、缩略图)
        MEDIUM,  // 中等尺寸 (如列表项)
        LARGE    // 大尺寸 (如详情页)
    }

    /**
     * 加载上下文枚举
     */
    enum class LoadingContext {
        /**
         * No branch of getRecommendedType matches NORMAL itself. It leads to DEFAULT unless the
         * network is POOR or OFFLINE.
         */
        NORMAL,        // 普通场景
        LIST,          // 列表场景
        DETAIL,        // 详情场景
        AVATAR,        // 头像场景
        PERFORMANCE_CRITICAL // 性能敏感场景
    }

    /**
     * 网络状况枚举
     */
    enum class NetworkCondition {
        /**
         * GOOD is never tested directly. It simply avoids the PERFORMANCE and OFFLINE branches.
         */
        GOOD,    // 网络良好
        POOR,    // 网络较差
        OFFLINE  // 离线状态
    }
}
