/*
 * Starts the logging framework as the root of the startup graph. It declares no dependencies,
 * times LogManager.init under the "log_manager_init" key and returns the LogManager object. On
 * failure it ends the same timer key and rethrows.
 */
package com.evdanex.roadtravel.startup

import android.content.Context
import android.util.Log
import androidx.startup.Initializer
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.utils.StartupTimer

/**
 * LogManager日志系统初始化器
 * 基于androidx.startup的日志框架初始化组件
 *
 * 功能特性：
 * - 使用androidx.startup框架管理LogManager初始化流程
 * - 记录初始化耗时
 */
class LogManagerInitializer : Initializer<LogManager> {

    companion object {
        private const val TAG = "LogManagerInitializer %s"
    }

    /**
     * 创建LogManager实例
     *
     * @param context Android应用程序上下文
     * @return LogManager单例实例
     */
    override fun create(context: Context): LogManager {
        // The same key string must be passed to StartupTimer.end on every exit path below, or the
        // measurement stays open.
        StartupTimer.start("log_manager_init")

        try {
            // 初始化日志框架
            LogManager.init(context)

            // 验证日志框架初始化成功
            LogManager.d(TAG, "LogManager通过androidx.startup初始化成功")

            val duration = StartupTimer.end("log_manager_init")
            LogManager.i(TAG, "LogManager初始化耗时: ${duration}ms")

            return LogManager
        } catch (exception: Exception) {
            // 初始化失败时使用Android系统日志
            Log.e(TAG, "LogManager初始化失败", exception)
            // The timer is ended on the failure path too, so the key started above does not stay
            // open.
            StartupTimer.end("log_manager_init")
            throw exception
        }
    }

    /**
     * 声明依赖关系
     * LogManager是系统的基础组件，不依赖其他初始化器
     */
    override fun dependencies(): List<Class<out Initializer<*>>> {
        // An empty list makes this a root node. Every other initializer in these files lists it,
        // so it runs before them.
        return emptyList()
    }
}
