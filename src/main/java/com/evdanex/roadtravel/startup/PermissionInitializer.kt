/*
 * Applies the PermissionConfig defaults once logging is available, logs the resulting default
 * request strategy and returns the PermissionConfig object as the startup result. Failures are
 * logged and rethrown.
 */
package com.evdanex.roadtravel.startup

import android.content.Context
import androidx.startup.Initializer
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.permission.config.PermissionConfig

/**
 * 权限框架初始化器
 *
 * 基于 App Startup 的权限框架初始化组件
 * - 初始化 PermissionConfig 默认配置
 * - 在LogManager之后初始化
 */
class PermissionInitializer : Initializer<PermissionConfig> {

    companion object {
        private const val TAG = "PermissionInitializer"
    }

    /**
     * 创建权限框架实例
     *
     * @param context Android应用程序上下文
     * @return PermissionConfig单例实例
     */
    override fun create(context: Context): PermissionConfig {
        try {
            // 初始化权限框架配置
            PermissionConfig.initializeDefaults()

            // Reached only when initializeDefaults returns normally, so the strategy logged next
            // is the one after the defaults were applied.
            LogManager.d(TAG, "权限框架初始化成功")

            // 验证权限框架状态
            LogManager.d(TAG, "权限框架配置 - 默认策略: ${PermissionConfig.getDefaultRequestStrategy().name}")

            LogManager.i(TAG, "权限框架通过androidx.startup初始化成功")

            return PermissionConfig
        } catch (exception: Exception) {
            LogManager.e(TAG, "权限框架初始化失败", exception)
            // Rethrowing makes androidx.startup report the failure instead of going on with the
            // defaults not applied.
            throw exception
        }
    }

    /**
     * 声明依赖关系
     * 权限框架依赖LogManager
     */
    override fun dependencies(): List<Class<out Initializer<*>>> {
        // Only LogManager is required, so this can run without storage or network setup.
        return listOf(
            LogManagerInitializer::class.java
        )
    }
}
