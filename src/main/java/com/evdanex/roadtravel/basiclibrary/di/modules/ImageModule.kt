/*
 * Registers the image manager and the Coil ImageLoader with Hilt's singleton component, each
 * behind a private provider that caches its value with double-checked locking on a volatile field.
 * The loader path depends on the manager path: creating the loader first calls
 * ImageManagerProvider.getInstance, so ImageManager has run init(context) before
 * getImageLoader(context) is asked for a loader. The loader provider therefore takes its own lock
 * and then the manager provider's lock, never the reverse.
 */
package com.evdanex.roadtravel.basiclibrary.di.modules

import android.content.Context
import coil3.ImageLoader
import com.evdanex.roadtravel.basiclibrary.image.ImageManager
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * 图片处理依赖注入模块
 *
 * 提供图片处理相关的依赖注入配置
 * 包含图片管理器和图片加载器的单例注册
 */
@Module
@InstallIn(SingletonComponent::class)
object ImageModule {

    /**
     * 提供图片管理器实例
     *
     * 使用 DCL 单例模式确保图片管理器的单例性
     * 提供统一的图片操作接口
     *
     * @param context 应用程序上下文
     * @return 图片管理器单例实例
     */
    @Provides
    @Singleton
    fun provideImageManager(@ApplicationContext context: Context): ImageManager {
        return ImageManagerProvider.getInstance(context)
    }

    /**
     * 提供图片加载器实例
     *
     * 使用 DCL 单例模式确保图片加载器的单例性
     * 提供高级图片加载和处理能力
     *
     * @param context 应用程序上下文
     * @return 图片加载器单例实例
     */
    @Provides
    @Singleton
    fun provideImageLoader(@ApplicationContext context: Context): ImageLoader {
        return ImageLoaderProvider.getInstance(context)
    }

    /**
     * 图片管理器提供者内部单例类
     * 确保图片管理器的单例性和线程安全
     */
    private object ImageManagerProvider {
        @Volatile
        private var INSTANCE: ImageManager? = null

        fun getInstance(context: Context): ImageManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: createImageManager(context).also {
                    INSTANCE = it
                }
            }
        }

        private fun createImageManager(context: Context): ImageManager {
            // Skips init(context) when ImageManager already reports itself initialised, so a
            // manager set up elsewhere is reused as it is.
            return if (ImageManager.isInitialized()) {
                ImageManager
            } else {
                ImageManager.apply { init(context) }
            }
        }
    }

    /**
     * 图片加载器提供者内部单例类
     * 确保图片加载器的单例性和线程安全
     */
    private object ImageLoaderProvider {
        @Volatile
        private var INSTANCE: ImageLoader? = null

        fun getInstance(context: Context): ImageLoader {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: createImageLoader(context).also {
                    INSTANCE = it
                }
            }
        }

        private fun createImageLoader(context: Context): ImageLoader {
            // The returned manager is discarded. The call is made only so that initialisation
            // happens before the next line.
            ImageManagerProvider.getInstance(context)
            return ImageManager.getImageLoader(context)
        }
    }
}
