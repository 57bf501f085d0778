package com.evdanex.roadtravel.basiclibrary.permission.core

/**
 * 权限状态数据类
 * 
 * 表示单个权限的详细状态信息
 */
data class PermissionState(
    val permission: String,
    val status: PermissionStatus,
    val shouldShowRationale: Boolean = false,
    val isFirstRequest: Boolean = true
) {
    /**
     * 权限是否已授权
     */
    fun isGranted(): Boolean = status == PermissionStatus.GRANTED
    
    /**
     * 权限是否被拒绝
     */
    fun isDenied(): Boolean = status == PermissionStatus.DENIED
    
    /**
     * 权限是否被永久拒绝
     */
    fun isPermanentlyDenied(): Boolean = status == PermissionStatus.PERMANENTLY_DENIED
    
    /**
     * 是否需要显示权限说明
     */
    val needsRationale: Boolean
        get() = shouldShowRationale && !isPermanentlyDenied()
}
