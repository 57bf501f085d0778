/*
 * Holds two process-wide switches in companion fields shared by every caller: whether Hilt
 * injection is on, and whether manual-injection compatibility mode is on. They are exposed through
 * static setters and through an injected singleton. initialize() turns both on and logs the
 * resulting state, calling disableHilt() if anything inside it throws.
 * isDependencyInjectionAvailable() and getConfigInfo() read the same flags, so their answers
 * follow whichever enable, disable or mode call ran last.
 */
package com.evdanex.roadtravel.basiclibrary.di

import android.content.Context
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Hilt配置类
 *
 * 依赖注入框架配置管理
 */
@Singleton
class HiltConfig @Inject constructor(
    @ApplicationContext private val context: Context
) {

    companion object {
        private const val TAG = "HiltConfig"
        @Volatile
        private var hiltEnabled = false // 默认禁用
        @Volatile
        private var compatibilityMode = true // 兼容模式，支持手动依赖注入

        /**
         * 启用Hilt依赖注入
         */
        fun enableHilt() {
            hiltEnabled = true
            LogManager.d("[%s] Hilt依赖注入框架已启用", TAG)
        }

        /**
         * 禁用Hilt依赖注入
         */
        fun disableHilt() {
            hiltEnabled = false
            LogManager.d("[%s] Hilt依赖注入框架已禁用，回退到手动初始化", TAG)
        }

        /**
         * 检查Hilt是否启用
         */
        fun isHiltEnabled(): Boolean = hiltEnabled

        /**
         * 设置兼容模式
         */
        fun setCompatibilityMode(enabled: Boolean) {
            compatibilityMode = enabled
            LogManager.d("[%s] 兼容模式设置为: %s", TAG, enabled)
        }

        /**
         * 检查是否在兼容模式
         */
        fun isCompatibilityMode(): Boolean = compatibilityMode
    }

    /**
     * 初始化配置
     */
    fun initialize() {
        try {
            LogManager.d("[%s] 开始初始化Hilt配置", TAG)

            LogManager.d("[%s] HiltConfig实例已创建", TAG)

            enableHilt()
            setCompatibilityMode(true)

            LogManager.i("[%s] Hilt配置初始化完成", TAG)
            LogManager.d("[%s] 配置状态 - Hilt启用: %s, 兼容模式: %s",
                TAG, isHiltEnabled(), isCompatibilityMode())

        } catch (e: Exception) {
            LogManager.e(e, "[%s] Hilt配置初始化失败", TAG)
            disableHilt()
        }
    }

    /**
     * 获取应用上下文
     */
    fun getApplicationContext(): Context = context

    /**
     * 检查依赖注入是否可用
     */
    fun isDependencyInjectionAvailable(): Boolean {
        // True when either flag is set: with the starting values (false, true) it returns true,
        // and after disableHilt() it still returns true until setCompatibilityMode(false) is
        // called.
        return hiltEnabled || compatibilityMode
    }

    /**
     * 获取配置信息
     */
    fun getConfigInfo(): Map<String, Any> {
        return mapOf(
            "hiltEnabled" to hiltEnabled,
            "compatibilityMode" to compatibilityMode,
            "diAvailable" to isDependencyInjectionAvailable()
        )
    }
}
