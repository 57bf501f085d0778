package com.evdanex.roadtravel.basiclibrary.permission.core

/**
 * 权限申请配置
 */
data class PermissionRequestConfig(
    // 权限申请对话框配置
    val showRationaleDialog: Boolean = true,
    val rationaleTitle: String = "权限申请",
    val rationaleMessage: String = "应用需要此权限才能正常工作",
    
    // 权限设置对话框配置
    val showSettingsDialog: Boolean = true,
    val settingsTitle: String = "权限设置",
    val settingsMessage: String = "请在设置中手动开启权限",
    val autoNavigateToSettings: Boolean = false,
    
    // 权限拒绝记录配置
    val enableDenialHistory: Boolean = true,
    val showDenialDialog: Boolean = true,
    val denialDialogTitle: String = "权限申请",
    val denialDialogMessage: String = "您已经拒绝了这个权限，如需使用此功能需要您同意此权限",
    val denialThreshold: Int = 1
)
