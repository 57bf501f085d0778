/*
 * Holds a single process-wide set of permission-request settings that other permission code reads
 * through getter methods. It stores a default PermissionRequestConfig, the logging switch, the
 * timeout, the dialog theme and the request and denial strategies. It also keeps per-group configs
 * keyed by group name and per-permission priorities keyed by manifest permission string. Each
 * setter replaces the stored value or map entry, so the last write wins. Both maps start empty
 * until initializeDefaults adds location, storage and camera entries, and resetToDefaults restores
 * every scalar field, clears both maps and then calls initializeDefaults.
 */
package com.evdanex.roadtravel.basiclibrary.permission.config

import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionRequestConfig

/**
 * 权限配置类
 * 提供默认配置和自定义配置选项
 */
object PermissionConfig {

    /**
     * 权限请求策略
     */
    enum class RequestStrategy {
        /** 一次性申请所有权限 */
        ALL_AT_ONCE,
        /** 按照优先级顺序申请权限 */
        BY_PRIORITY,
        /** 按需申请，用户触发具体操作时才申请相应权限 */
        ON_DEMAND
    }

    /**
     * 权限拒绝后的处理策略
     */
    enum class DenialHandlingStrategy {
        /** 显示权限说明对话框 */
        SHOW_RATIONALE,
        /** 直接跳转到系统设置 */
        NAVIGATE_TO_SETTINGS,
        /** 静默处理，不提示用户 */
        SILENT,
        /** 使用自定义处理逻辑 */
        CUSTOM
    }

    /**
     * 权限优先级，数值越小优先级越高
     */
    enum class PermissionPriority(val value: Int) {
        /** 核心权限 */
        CRITICAL(1),
        /** 重要权限 */
        IMPORTANT(2),
        /** 一般权限 */
        NORMAL(3),
        /** 可选权限 */
        OPTIONAL(4)
    }

    /**
     * 默认的权限申请配置
     */
    private var defaultRequestConfig = PermissionRequestConfig(
        true,
        "权限申请",
        "应用需要此权限才能正常工作",
        true,
        "权限设置",
        "请在设置中手动开启权限",
        false,
        true,
        true,
        "权限申请",
        "您已经拒绝了这个权限，如需使用此功能需要您同意此权限",
        1
    )
    
    /**
     * 日志记录开关
     */
    private var enableLogging = true
    
    /**
     * 权限请求的最大超时时间（毫秒）
     */
    private var requestTimeoutMillis = 30000L
    
    /**
     * 是否自动在权限永久拒绝时显示设置页面
     */
    private var autoShowSettingsOnPermanentDenial = true
    
    /**
     * 权限对话框的主题配置
     */
    private var dialogTheme = DialogTheme()
    
    /**
     * 按权限组设置不同的配置
     */
    private val permissionGroupConfigs = mutableMapOf<String, PermissionRequestConfig>()
    
    /**
     * 权限优先级配置
     */
    private val permissionPriorities = mutableMapOf<String, PermissionPriority>()
    
    /**
     * 权限请求策略
     */
    private var defaultRequestStrategy = RequestStrategy.BY_PRIORITY
    
    /**
     * 权限拒绝后的默认处理策略
     */
    private var defaultDenialHandlingStrategy = DenialHandlingStrategy.SHOW_RATIONALE

    /**
     * 设置默认的权限申请配置
     */
    fun setDefaultRequestConfig(config: PermissionRequestConfig) {
        // Replaces only the fallback config; entries stored through setPermissionGroupConfig live
        // in their own map and are left as they are.
        defaultRequestConfig = config
    }

    /**
     * 获取默认的权限申请配置
     */
    fun getDefaultRequestConfig(): PermissionRequestConfig = defaultRequestConfig

    /**
     * 设置是否启用日志记录
     */
    fun setEnableLogging(enabled: Boolean) {
        enableLogging = enabled
    }

    /**
     * 是否启用日志记录
     */
    fun getEnableLogging(): Boolean = enableLogging

    /**
     * 设置权限请求的最大超时时间
     * @param timeoutMillis 超时时间（毫秒）
     */
    fun setRequestTimeoutMillis(timeoutMillis: Long) {
        // No range check is made, so zero or a negative value is stored exactly as given.
        requestTimeoutMillis = timeoutMillis
    }

    /**
     * 获取权限请求的最大超时时间
     */
    fun getRequestTimeoutMillis(): Long = requestTimeoutMillis

    /**
     * 设置是否自动在权限永久拒绝时显示设置页面
     */
    fun setAutoShowSettingsOnPermanentDenial(autoShow: Boolean) {
        autoShowSettingsOnPermanentDenial = autoShow
    }

    /**
     * 是否自动在权限永久拒绝时显示设置页面
     */
    fun getAutoShowSettingsOnPermanentDenial(): Boolean = autoShowSettingsOnPermanentDenial

    /**
     * 设置权限对话框的主题配置
     */
    fun setDialogTheme(theme: DialogTheme) {
        dialogTheme = theme
    }

    /**
     * 获取权限对话框的主题配置
     */
    fun getDialogTheme(): DialogTheme = dialogTheme
    
    /**
     * 为特定权限组设置配置
     * @param groupName 权限组名称
     * @param config 请求配置
     */
    fun setPermissionGroupConfig(groupName: String, config: PermissionRequestConfig) {
        // Writing an existing group name overwrites its config, and keys match exactly, so
        // "Location" and "location" are separate groups.
        permissionGroupConfigs[groupName] = config
    }
    
    /**
     * 获取特定权限组的配置
     * @param groupName 权限组名称
     */
    fun getPermissionGroupConfig(groupName: String): PermissionRequestConfig? {
        // Returns null for any group never registered, including every group before
        // initializeDefaults or resetToDefaults has run.
        return permissionGroupConfigs[groupName]
    }
    
    /**
     * 设置权限优先级
     * @param permission 权限
     * @param priority 优先级
     */
    fun setPermissionPriority(permission: String, priority: PermissionPriority) {
        // Keyed by the permission string itself, so each permission holds at most one priority and
        // a later call replaces the earlier one.
        permissionPriorities[permission] = priority
    }
    
    /**
     * 获取权限优先级，未设置时为 NORMAL
     * @param permission 权限
     */
    fun getPermissionPriority(permission: String): PermissionPriority {
        // Unregistered permissions read as NORMAL (3). For example, CAMERA set to IMPORTANT (2) by
        // initializeDefaults ranks ahead of any unlisted permission, and fine location at CRITICAL
        // (1) ranks ahead of both.
        return permissionPriorities[permission] ?: PermissionPriority.NORMAL
    }
    
    /**
     * 设置权限请求策略
     */
    fun setDefaultRequestStrategy(strategy: RequestStrategy) {
        defaultRequestStrategy = strategy
    }
    
    /**
     * 获取权限请求策略
     */
    fun getDefaultRequestStrategy(): RequestStrategy {
        return defaultRequestStrategy
    }
    
    /**
     * 设置权限拒绝后的默认处理策略
     */
    fun setDefaultDenialHandlingStrategy(strategy: DenialHandlingStrategy) {
        defaultDenialHandlingStrategy = strategy
    }
    
    /**
     * 获取权限拒绝后的默认处理策略
     */
    fun getDefaultDenialHandlingStrategy(): DenialHandlingStrategy {
        return defaultDenialHandlingStrategy
    }

    /**
     * 权限对话框主题配置类
     */
    data class DialogTheme(
        /** 对话框背景颜色 */
        val backgroundColor: String = "#FFFFFF",
        /** 文本颜色 */
        val textColor: String = "#333333",
        /** 按钮颜色 */
        val buttonColor: String = "#007AFF",
        /** 按钮文本颜色 */
        val buttonTextColor: String = "#FFFFFF"
    )
    
    /**
     * 初始化默认权限组配置
     */
    fun initializeDefaults() {
        // 初始化常用权限组配置
        setPermissionGroupConfig(
            "location",
            PermissionRequestConfig(
                showRationaleDialog = true,
                rationaleTitle = "位置权限申请",
                rationaleMessage = "应用需要获取您的位置信息来提供导航和定位服务",
                showSettingsDialog = true,
                settingsTitle = "开启位置权限",
                settingsMessage = "请在设置中开启位置权限，以便应用为您提供更好的服务",
                false,
                true,
                true,
                "位置权限申请",
                "您已经拒绝了位置权限，如需使用导航和定位功能需要您同意此权限",
                1
            )
        )
        
        /**
         * Storage uses the same twelve-argument shape as location, with named fields first and the
         * remaining values passed by position after settingsMessage.
         */
        setPermissionGroupConfig(
            "storage",
            PermissionRequestConfig(
                showRationaleDialog = true,
                rationaleTitle = "存储权限申请",
                rationaleMessage = "应用需要访问存储空间来保存和读取文件",
                showSettingsDialog = true,
                settingsTitle = "开启存储权限",
                settingsMessage = "请在设置中开启存储权限",
                false,
                true,
                true,
                "存储权限申请",
                "您已经拒绝了存储权限，如需保存和读取文件需要您同意此权限",
                1
            )
        )
        
        /**
         * Camera passes only the first seven arguments, so its later fields take
         * PermissionRequestConfig's own parameter defaults rather than the values given for
         * location and storage.
         */
        setPermissionGroupConfig(
            "camera",
            PermissionRequestConfig(
                showRationaleDialog = true,
                rationaleTitle = "相机权限申请",
                rationaleMessage = "应用需要使用相机来拍照或录制视频",
                showSettingsDialog = true,
                settingsTitle = "开启相机权限",
                settingsMessage = "请在设置中开启相机权限",
                false
            )
        )
        
        // 初始化常用权限优先级
        setPermissionPriority(android.Manifest.permission.ACCESS_FINE_LOCATION, PermissionPriority.CRITICAL)
        /**
         * Both location permissions share CRITICAL, so neither outranks the other, while the
         * camera and storage permissions below sit one level lower at IMPORTANT.
         */
        setPermissionPriority(android.Manifest.permission.ACCESS_COARSE_LOCATION, PermissionPriority.CRITICAL)
        setPermissionPriority(android.Manifest.permission.CAMERA, PermissionPriority.IMPORTANT)
        setPermissionPriority(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionPriority.IMPORTANT)
        setPermissionPriority(android.Manifest.permission.READ_EXTERNAL_STORAGE, PermissionPriority.IMPORTANT)
    }
    
    /**
     * 重置所有配置为默认值
     */
    fun resetToDefaults() {
        // Rebuilds the config from PermissionRequestConfig's own parameter defaults, not from the
        // positional values the field is first given when the object is created.
        defaultRequestConfig = PermissionRequestConfig()
        enableLogging = true
        requestTimeoutMillis = 30000L
        autoShowSettingsOnPermanentDenial = true
        dialogTheme = DialogTheme()
        defaultRequestStrategy = RequestStrategy.BY_PRIORITY
        defaultDenialHandlingStrategy = DenialHandlingStrategy.SHOW_RATIONALE
        // Both maps are cleared first, so any groups or priorities added by callers are dropped
        // and only the entries initializeDefaults writes remain.
        permissionGroupConfigs.clear()
        permissionPriorities.clear()
        // This call must come after the clears, because running it before them would wipe its own
        // entries and leave both maps empty.
        initializeDefaults()
    }
}
