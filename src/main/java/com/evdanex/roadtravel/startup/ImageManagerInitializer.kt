/*
 * Initializes the ImageManager object during startup, after LogManager and NetworkManager are
 * ready. It takes a branch based on the APK's debuggable flag, logs the resulting isInitialized
 * state and returns the object itself as the startup result. Any exception is logged and rethrown.
 */
package com.evdanex.roadtravel.startup

import android.content.Context
import androidx.startup.Initializer
import com.evdanex.roadtravel.basiclibrary.image.ImageManager
import com.evdanex.roadtravel.basiclibrary.logger.LogManager

/**
 * 图片加载框架初始化器
 *
 * 基于 App Startup 的图片加载框架初始化组件
 * - 区分调试和发布环境
 * - 在LogManager和网络框架之后初始化
 */
class ImageManagerInitializer : Initializer<ImageManager> {

    companion object {
        private const val TAG = "ImageManagerInitializer"
    }

    /**
     * 创建图片加载框架实例
     *
     * @param context Android应用程序上下文
     * @return ImageManager单例实例
     */
    override fun create(context: Context): ImageManager {
        try {
            // 初始化图片框架（根据构建类型区分配置）
            if (isDebugBuild(context)) {
                // Both branches make the same init call. Only the log message records which build
                // type was detected.
                ImageManager.init(context)
                LogManager.d(TAG, "图片加载框架初始化成功（调试模式）")
            } else {
                ImageManager.init(context)
                LogManager.d(TAG, "图片加载框架初始化成功（发布模式）")
            }

            // 验证框架初始化状态
            LogManager.d(TAG, "图片框架状态 - 已初始化: ${ImageManager.isInitialized}")

            LogManager.i(TAG, "图片加载框架通过androidx.startup初始化成功")

            return ImageManager
        } catch (exception: Exception) {
            LogManager.e(TAG, "图片加载框架初始化失败", exception)
            // Rethrowing makes androidx.startup report the failure instead of returning an
            // ImageManager whose init did not complete.
            throw exception
        }
    }

    /**
     * 声明依赖关系
     * ImageManager依赖LogManager，并在网络框架之后初始化，以复用NetworkManager的OkHttpClient
     */
    override fun dependencies(): List<Class<out Initializer<*>>> {
        // Guarantees LogManager is initialised before create logs anything, and NetworkManager
        // before ImageManager.init looks up its client.
        return listOf(LogManagerInitializer::class.java, NetworkCoreInitializer::class.java)
    }

    /**
     * 判断是否为调试构建
     */
    private fun isDebugBuild(context: Context): Boolean {
        // Reads FLAG_DEBUGGABLE from the installed package's applicationInfo, so the result
        // follows the APK's manifest. If the lookup throws, the build is treated as release.
        return try {
            (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        } catch (e: Exception) {
            false
        }
    }
}
