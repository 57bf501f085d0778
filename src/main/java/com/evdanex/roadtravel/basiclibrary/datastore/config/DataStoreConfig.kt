/*
 * Holds compile-time constants for the preferences store, grouped into nested objects by concern,
 * plus two helpers that read them. getCurrentConfig copies a subset of the flags into a read-only
 * map for reporting. validateConfig checks only that the store name is non-blank, turning a failed
 * require into false instead of an exception. Nothing here is mutable, so both helpers return the
 * same result on every call.
 */
package com.evdanex.roadtravel.basiclibrary.datastore.config

object DataStoreConfig {

    // DataStore基础配置
    const val DEFAULT_DATASTORE_NAME = "road_travel_preferences"

    // SharedPreferences迁移配置
    object Migration {
        const val ENABLED = true                           // 启用SharedPreferences迁移
        const val SHARED_PREFERENCES_NAME = "road_travel_prefs"  // 原始SharedPreferences名称
        const val DELETE_SHARED_PREFS_AFTER_MIGRATION = true     // 迁移后是否删除原始数据
    }

    // 性能配置
    object Performance {
        const val ENABLE_MEMORY_CACHE = true               // 启用内存缓存
        /**
         * 5 * 60 * 1000L = 300000 ms; the L suffix makes the whole product a Long.
         */
        const val CACHE_EXPIRY_MS = 5 * 60 * 1000L        // 缓存过期时间（5分钟）
        const val MAX_CACHE_SIZE = 100                     // 最大缓存条目数
    }

    // 错误处理配置
    object ErrorHandling {
        const val MAX_RETRY_COUNT = 3                      // 最大重试次数
        const val RETRY_DELAY_MS = 1000L                   // 重试延迟（毫秒）
        const val USE_DEFAULT_ON_ERROR = true              // 错误时使用默认值
        const val REPORT_ERRORS_TO_CRASHLYTICS = true      // 错误报告到崩溃分析
    }

    // 安全配置
    object Security {
        const val ENABLE_ENCRYPTION = false                // 启用数据加密（暂不启用）
        const val ENCRYPTION_ALGORITHM = "AES/GCM/NoPadding"  // 加密算法
        const val KEY_LENGTH = 256                         // 密钥长度
        const val OBFUSCATE_SENSITIVE_DATA = true          // 混淆敏感数据
    }

    // 备份配置
    object Backup {
        const val ENABLE_AUTO_BACKUP = false               // 自动备份（暂不启用）
        const val BACKUP_INTERVAL_HOURS = 24               // 备份间隔（小时）
        const val MAX_BACKUP_FILES = 7                     // 最大备份文件数
        const val BACKUP_FILE_PREFIX = "datastore_backup_"  // 备份文件前缀
        const val BACKUP_FILE_EXTENSION = ".json"          // 备份文件扩展名
    }

    // 数据验证配置
    object Validation {
        const val ENABLE_TYPE_VALIDATION = true            // 启用类型验证
        const val ENABLE_VALUE_RANGE_VALIDATION = true     // 启用值范围验证
        const val MAX_STRING_LENGTH = 10000                // 最大字符串长度
        const val MAX_SET_SIZE = 1000                      // 最大集合大小
    }

    // 监控和分析配置
    object Monitoring {
        const val ENABLE_PERFORMANCE_MONITORING = false    // 性能监控（暂不启用）
        const val ENABLE_USAGE_ANALYTICS = false           // 使用分析（暂不启用）
        const val LOG_ACCESS_PATTERNS = false              // 记录访问模式
        const val MONITORING_REPORT_INTERVAL_MINUTES = 60  // 监控报告间隔（分钟）
    }

    // 调试配置
    object Debug {
        const val ENABLE_VERBOSE_LOGGING = false           // 启用详细日志（调试时启用）
        const val LOG_PERFORMANCE_METRICS = false          // 记录性能指标
        const val VALIDATE_DATA_INTEGRITY = true           // 验证数据完整性
    }

    /**
     * 获取当前配置摘要
     */
    fun getCurrentConfig(): Map<String, Any> {
        // Values mix String, Boolean, Int and Long, so the map's value type widens to Any and
        // readers must cast by key; keys are snake_case labels, not the constant names.
        return mapOf(
            "datastore_name" to DEFAULT_DATASTORE_NAME,
            "migration_enabled" to Migration.ENABLED,
            "cache_enabled" to Performance.ENABLE_MEMORY_CACHE,
            "cache_expiry_ms" to Performance.CACHE_EXPIRY_MS,
            "max_retry_count" to ErrorHandling.MAX_RETRY_COUNT,
            "encryption_enabled" to Security.ENABLE_ENCRYPTION,
            "backup_enabled" to Backup.ENABLE_AUTO_BACKUP,
            "monitoring_enabled" to Monitoring.ENABLE_PERFORMANCE_MONITORING
        )
    }

    /**
     * 验证配置有效性
     */
    fun validateConfig(): Boolean {
        return try {
            // require throws IllegalArgumentException with the lazily built message when the name
            // is empty or whitespace-only.
            require(DEFAULT_DATASTORE_NAME.isNotBlank()) { "DataStore名称不能为空" }
            true
        } catch (e: IllegalArgumentException) {
            // Only IllegalArgumentException is mapped to false; with the current name
            // "road_travel_preferences" this branch is not reached and the result is true.
            false
        }
    }
}
