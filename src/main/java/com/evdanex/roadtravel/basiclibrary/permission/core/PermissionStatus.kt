package com.evdanex.roadtravel.basiclibrary.permission.core

/**
 * 权限状态枚举
 * 
 * 定义权限的各种可能状态
 */
enum class PermissionStatus {
    /**
     * 权限已授权
     */
    GRANTED,
    
    /**
     * 权限被拒绝
     */
    DENIED,
    
    /**
     * 权限被永久拒绝
     */
    PERMANENTLY_DENIED,
    
    /**
     * 权限状态未知
     */
    UNKNOWN
}
