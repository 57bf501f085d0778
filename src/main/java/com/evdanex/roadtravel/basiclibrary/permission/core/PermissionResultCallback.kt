package com.evdanex.roadtravel.basiclibrary.permission.core

/**
 * 权限结果回调接口
 * 
 * 提供类型安全的权限结果回调
 */
interface PermissionResultCallback {
    
    /**
     * 权限授权成功
     * 
     * @param result 权限结果信息
     */
    fun onPermissionGranted(result: PermissionResult.Granted) {}
    
    /**
     * 权限授权失败
     * 
     * @param result 权限结果信息
     */
    fun onPermissionDenied(result: PermissionResult.Denied) {}
    
    /**
     * 权限请求被取消
     * 
     * @param result 权限结果信息
     */
    fun onPermissionCancelled(result: PermissionResult.Cancelled) {}
    
    /**
     * 权限请求出错
     * 
     * @param result 权限结果信息
     */
    fun onPermissionError(result: PermissionResult.Error) {}
    
    /**
     * 权限请求超时
     * 
     * @param result 权限结果信息
     */
    fun onPermissionTimeout(result: PermissionResult.Timeout) {}
    
    /**
     * 通用的权限结果处理方法
     * 
     * @param result 权限结果
     */
    fun onPermissionResult(result: PermissionResult) {
        // Routes each result to its specific handler. Every handler has an empty default, so an
        // implementer that overrides only some of them silently ignores the other outcomes.
        when (result) {
            is PermissionResult.Granted -> onPermissionGranted(result)
            is PermissionResult.Denied -> onPermissionDenied(result)
            is PermissionResult.Cancelled -> onPermissionCancelled(result)
            is PermissionResult.Error -> onPermissionError(result)
            is PermissionResult.Timeout -> onPermissionTimeout(result)
        }
    }
}
