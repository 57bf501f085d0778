package com.evdanex.roadtravel.basiclibrary.permission.core

/**
 * 简单权限回调接口
 * 
 * 以布尔值返回权限请求结果
 */
fun interface SimplePermissionCallback {
    /**
     * 权限请求结果回调
     * 
     * @param granted 是否已授权
     * @param permissions 涉及的权限列表
     */
    fun onResult(granted: Boolean, permissions: List<String>)
}
