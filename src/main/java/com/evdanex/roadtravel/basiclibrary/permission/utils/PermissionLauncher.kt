/*
 * Wraps one RequestMultiplePermissions launcher registered on a ComponentActivity and routes its
 * result to the callback of the most recently started request. launch stores the request and its
 * callback before launching, and handlePermissionResult clears both before invoking the callback.
 * Cancelling or onDestroy drops them, so a result that arrives later is only logged. Because
 * registration happens in init, an instance has to be created before the Activity reaches STARTED,
 * as registerForActivityResult requires.
 */
package com.evdanex.roadtravel.basiclibrary.permission.utils

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionRequest

/**
 * 权限请求启动器
 * 绑定到 Activity 生命周期，处理权限请求和回调
 */
class PermissionLauncher(
    private val activity: ComponentActivity
) : DefaultLifecycleObserver {
    
    /**
     * Set to null in onDestroy; launch checks it first and logs an error instead of launching once
     * it is gone.
     */
    private var permissionLauncher: ActivityResultLauncher<Array<String>>? = null
    /**
     * Only one request is tracked at a time, so a second launch before the result arrives replaces
     * the first request and its callback.
     */
    var pendingRequest: PermissionRequest? = null
        private set
    private var pendingCallback: ((Map<String, Boolean>) -> Unit)? = null
    
    companion object {
        private const val TAG = "PermissionLauncher"
    }
    
    init {
        // Observing the lifecycle lets onDestroy below drop the pending state and the launcher.
        activity.lifecycle.addObserver(this)
        
        // 注册权限结果回调
        permissionLauncher = activity.registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissionResults ->
            handlePermissionResult(permissionResults)
        }
    }
    
    /**
     * 启动权限请求
     */
    fun launch(request: PermissionRequest, callback: (Map<String, Boolean>) -> Unit) {
        if (permissionLauncher == null) {
            PermissionLogger.e(TAG, "权限启动器未初始化")
            return
        }
        
        PermissionLogger.d(TAG, "启动权限请求: ${request.permissions}")
        
        pendingRequest = request
        pendingCallback = callback
        
        try {
            permissionLauncher?.launch(request.permissions.toTypedArray())
        } catch (e: Exception) {
            PermissionLogger.e(TAG, "启动权限请求失败", e)
            // A failed launch must not leave a stale request behind that could claim a later
            // result.
            pendingRequest = null
            pendingCallback = null
        }
    }
    
    /**
     * 处理权限请求结果
     */
    private fun handlePermissionResult(permissionResults: Map<String, Boolean>) {
        val currentRequest = pendingRequest
        val callback = pendingCallback
        
        if (currentRequest != null && callback != null) {
            PermissionLogger.d(TAG, "处理权限结果: $permissionResults")
            
            // 清除待处理的请求
            pendingRequest = null
            // Both fields are cleared before the callback runs, so a callback that starts a new
            // launch sets fresh pending state that this method will not wipe.
            pendingCallback = null
            
            // 执行回调
            callback(permissionResults)
        } else {
            PermissionLogger.w(TAG, "收到权限结果但没有待处理的请求")
        }
    }
    
    /**
     * 检查是否有待处理的权限请求
     */
    fun hasPendingRequest(): Boolean {
        return pendingRequest != null
    }
    
    /**
     * 取消待处理的权限请求
     */
    fun cancelPendingRequest() {
        if (pendingRequest != null) {
            PermissionLogger.d(TAG, "取消待处理的权限请求: ${pendingRequest?.requestId}")
            pendingRequest = null
            pendingCallback = null
        }
    }
    
    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        PermissionLogger.d(TAG, "权限启动器销毁")
        // Cancelling first means that a result delivered after destruction finds no pending
        // request and is only logged.
        cancelPendingRequest()
        permissionLauncher = null
    }
}
