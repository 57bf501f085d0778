/*
 * Holds the runtime dependency-injection settings as one immutable DIConfiguration snapshot in
 * currentConfig, and swaps in a new snapshot whenever anything changes. initialize derives the
 * settings from whether the app is debuggable, then runs applyConfiguration, which only logs the
 * chosen mode and the monitoring state. Until initialize runs, getters see the defaults: HYBRID,
 * lazy loading on, debug and monitoring off. updateConfiguration and setCustomSetting replace the
 * snapshot and call saveConfiguration, which only logs, so nothing is persisted across process
 * restarts.
 */
package com.evdanex.roadtravel.basiclibrary.di.config

import android.content.Context
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 依赖注入配置管理器
 * 管理DI框架的各种配置选项和运行时设置
 */
@Singleton
class DIConfig @Inject constructor(
    private val context: Context
) {

    companion object {
        private const val TAG = "DIConfig %s"
        
        // 配置键
        private const val KEY_DI_MODE = "di_mode"
        private const val KEY_LAZY_LOADING = "lazy_loading"
        private const val KEY_DEBUG_MODE = "debug_mode"
        private const val KEY_PERFORMANCE_MONITORING = "performance_monitoring"
        
        // 默认配置
        private val DEFAULT_DI_MODE = DIMode.HYBRID
        private const val DEFAULT_LAZY_LOADING = true
        private const val DEFAULT_DEBUG_MODE = false
        private const val DEFAULT_PERFORMANCE_MONITORING = false
    }

    /**
     * 依赖注入模式
     */
    enum class DIMode {
        PURE_DI,     // 纯依赖注入模式
        MANUAL,      // 完全手动初始化模式
        HYBRID       // 混合模式
    }

    /**
     * DI配置数据类
     */
    data class DIConfiguration(
        val diMode: DIMode = DEFAULT_DI_MODE,
        val lazyLoading: Boolean = DEFAULT_LAZY_LOADING,
        val debugMode: Boolean = DEFAULT_DEBUG_MODE,
        val performanceMonitoring: Boolean = DEFAULT_PERFORMANCE_MONITORING,
        val customSettings: Map<String, Any> = emptyMap()
    )

    /**
     * Starts with all defaults. It is replaced as a whole rather than mutated, so a
     * DIConfiguration returned earlier by getCurrentConfiguration keeps its old values.
     */
    private var currentConfig = DIConfiguration()

    /**
     * 初始化配置
     */
    fun initialize() {
        try {
            LogManager.d(TAG, "初始化依赖注入配置")

            // 加载配置
            loadConfiguration()

            // 应用配置
            applyConfiguration()

            LogManager.i(TAG, "依赖注入配置初始化完成")
            LogManager.d(TAG, "当前配置: $currentConfig")

        } catch (e: Exception) {
            // Any exception from loading or applying falls back to a fresh default
            // DIConfiguration, which also discards custom settings.
            LogManager.e(TAG, "依赖注入配置初始化失败", e)
            // 使用默认配置
            currentConfig = DIConfiguration()
        }
    }

    /**
     * 加载配置
     */
    private fun loadConfiguration() {
        // 目前使用硬编码的配置

        // 根据构建变体和环境设置默认配置
        val diMode = getDIModeFromEnvironment()
        // Debug mode and performance monitoring both follow the debuggable flag: a debuggable
        // build yields HYBRID, true, true, and a release build yields PURE_DI, false, false.
        val debugMode = isDebugBuild()
        val performanceMonitoring = isDebugBuild()

        // The new snapshot has no customSettings, so calling initialize after setCustomSetting
        // drops any entries already set.
        currentConfig = DIConfiguration(
            diMode = diMode,
            lazyLoading = true,
            debugMode = debugMode,
            performanceMonitoring = performanceMonitoring
        )
    }

    /**
     * 应用配置
     */
    private fun applyConfiguration() {
        // 应用DI模式设置
        when (currentConfig.diMode) {
            DIMode.PURE_DI -> {
                LogManager.d(TAG, "启用纯依赖注入模式")
            }
            DIMode.MANUAL -> {
                LogManager.d(TAG, "启用纯手动初始化模式")
            }
            DIMode.HYBRID -> {
                LogManager.d(TAG, "启用混合模式")
            }
        }

        // 应用性能监控设置
        if (currentConfig.performanceMonitoring) {
            LogManager.d(TAG, "启用性能监控")
        }
    }

    /**
     * 获取当前配置
     */
    fun getCurrentConfiguration(): DIConfiguration {
        return currentConfig
    }

    /**
     * 更新配置
     */
    fun updateConfiguration(newConfig: DIConfiguration) {
        LogManager.d(TAG, "更新依赖注入配置")

        currentConfig = newConfig
        // The new configuration is applied before saving, so the log output reflects the new mode;
        // newConfig is not validated.
        applyConfiguration()

        // 保存新配置
        saveConfiguration()
    }

    /**
     * 保存配置
     */
    private fun saveConfiguration() {
        // 目前仅记录日志
        LogManager.d(TAG, "配置已保存")
    }

    /**
     * 获取DI模式
     */
    fun getDIMode(): DIMode {
        return currentConfig.diMode
    }

    /**
     * 检查是否启用懒加载
     */
    fun isLazyLoadingEnabled(): Boolean {
        return currentConfig.lazyLoading
    }

    /**
     * 检查是否启用调试模式
     */
    fun isDebugModeEnabled(): Boolean {
        return currentConfig.debugMode
    }

    /**
     * 检查是否启用性能监控
     */
    fun isPerformanceMonitoringEnabled(): Boolean {
        return currentConfig.performanceMonitoring
    }

    /**
     * 获取自定义配置项
     */
    fun getCustomSetting(key: String): Any? {
        // Returns null when the key was never set.
        return currentConfig.customSettings[key]
    }

    /**
     * 设置自定义配置项
     */
    fun setCustomSetting(key: String, value: Any) {
        // Copies the map so the previous snapshot's customSettings stays untouched; setting an
        // existing key overwrites its value.
        val newCustomSettings = currentConfig.customSettings.toMutableMap()
        newCustomSettings[key] = value

        currentConfig = currentConfig.copy(customSettings = newCustomSettings)
        saveConfiguration()
    }

    /**
     * 根据环境获取DI模式
     */
    private fun getDIModeFromEnvironment(): DIMode {
        // 在调试构建时使用混合模式，在发布构建时使用纯DI模式
        return if (isDebugBuild()) {
            DIMode.HYBRID
        } else {
            DIMode.PURE_DI
        }
    }

    /**
     * 检查是否为调试构建
     */
    private fun isDebugBuild(): Boolean {
        // A non-zero result from masking the flags with FLAG_DEBUGGABLE means the build is
        // debuggable. If reading applicationInfo throws, the build is treated as release, which
        // makes getDIModeFromEnvironment pick PURE_DI.
        return try {
            (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 获取配置摘要
     */
    fun getConfigurationSummary(): String {
        // Produces five newline-terminated lines. Custom settings appear only as a count, for
        // example 2 after setCustomSetting is called with two distinct keys.
        return buildString {
            append("依赖注入配置摘要:\n")
            append("- DI模式: ${currentConfig.diMode.name}\n")
            append("- 懒加载: ${currentConfig.lazyLoading}\n")
            append("- 调试模式: ${currentConfig.debugMode}\n")
            append("- 性能监控: ${currentConfig.performanceMonitoring}\n")
            append("- 自定义设置数量: ${currentConfig.customSettings.size}\n")
        }
    }
}
