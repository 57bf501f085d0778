/*
 * Holds in-flight permission requests keyed by request ID and publishes one of them as a
 * StateFlow, which the logs call the overlay state. Calls should come in this order.
 * startPermissionRequest stores a request and publishes it at once. endPermissionRequest removes
 * it and publishes either IDLE or the remaining request with the newest startTime.
 * clearAllRequests resets both. The query methods read the map, not the published value, so they
 * also see requests that are not currently shown.
 */
package com.evdanex.roadtravel.basiclibrary.permission.core

import com.evdanex.roadtravel.basiclibrary.permission.utils.PermissionLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 权限申请状态管理器
 * 全局单例，用于保存和发布权限申请状态
 */
class PermissionRequestStateManager private constructor() {
    
    companion object {
        /**
         * Volatile together with the second null check inside synchronized means racing callers
         * end up sharing a single instance.
         */
        @Volatile
        private var INSTANCE: PermissionRequestStateManager? = null
        private const val TAG = "PermissionRequestStateManager"
        
        fun getInstance(): PermissionRequestStateManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: PermissionRequestStateManager().also { INSTANCE = it }
            }
        }
    }
    
    // 当前权限申请状态
    private val _requestingState = MutableStateFlow(PermissionRequestingState.IDLE)
    /**
     * As a StateFlow, it delivers the current value to each new collector and skips a value equal
     * to the one already held.
     */
    val requestingState: StateFlow<PermissionRequestingState> = _requestingState.asStateFlow()
    
    // 活跃的权限申请（按请求ID，支持多个并发申请）
    private val activeRequests = mutableMapOf<String, PermissionRequestingState>()
    
    /**
     * 开始权限申请
     */
    fun startPermissionRequest(
        permissions: List<String>, 
        requestId: String,
        requestReason: String = ""
    ) {
        PermissionLogger.d(TAG, "开始权限申请: $permissions, 请求ID: $requestId")
        
        val state = PermissionRequestingState.requesting(permissions, requestId, requestReason)
        // Starting with an ID that is already active replaces its entry. The newest start is
        // always published, even while older requests stay active.
        activeRequests[requestId] = state
        _requestingState.value = state
        
        PermissionLogger.d(TAG, "权限申请状态已更新，覆盖层将显示")
    }
    
    /**
     * 结束特定权限申请
     */
    fun endPermissionRequest(requestId: String) {
        PermissionLogger.d(TAG, "结束权限申请: $requestId")
        
        // 移除指定的请求
        activeRequests.remove(requestId)
        
        // Example: start A, then start B, then end B, and A is published. End A, and IDLE is
        // published. Ending an unknown ID changes nothing in the map but still republishes.
        if (activeRequests.isEmpty()) {
            // 没有活跃的请求，设置为空闲状态
            _requestingState.value = PermissionRequestingState.IDLE
            PermissionLogger.d(TAG, "所有权限申请已结束，覆盖层将隐藏")
        } else {
            // 还有其他请求，切换到最新的请求
            val latestRequest = activeRequests.values.maxByOrNull { it.startTime }
            if (latestRequest != null) {
                _requestingState.value = latestRequest
                PermissionLogger.d(TAG, "切换到最新的权限申请: ${latestRequest.requestId}")
            }
        }
    }
    
    /**
     * 清除所有权限申请状态
     */
    fun clearAllRequests() {
        PermissionLogger.d(TAG, "清除所有权限申请状态")
        activeRequests.clear()
        _requestingState.value = PermissionRequestingState.IDLE
    }
    
    /**
     * 获取当前权限申请状态
     */
    fun getCurrentRequestingState(): PermissionRequestingState {
        return _requestingState.value
    }
    
    /**
     * 检查是否有活跃的权限申请
     */
    fun hasActiveRequest(): Boolean {
        return activeRequests.isNotEmpty()
    }
    
    /**
     * 获取所有活跃的权限申请
     */
    fun getActiveRequests(): List<PermissionRequestingState> {
        // Returns a separate list, so callers cannot change the map through it.
        return activeRequests.values.toList()
    }
    
    /**
     * 根据请求ID获取特定的权限申请状态
     */
    fun getRequestState(requestId: String): PermissionRequestingState? {
        return activeRequests[requestId]
    }
    
    /**
     * 更新权限申请原因
     */
    fun updateRequestReason(requestId: String, newReason: String) {
        // An unknown ID is a no-op, and the stored entry is replaced by an updated copy.
        activeRequests[requestId]?.let { state ->
            val updatedState = state.copy(requestReason = newReason)
            activeRequests[requestId] = updatedState
            
            // 如果这是当前显示的请求，更新UI
            if (_requestingState.value.requestId == requestId) {
                _requestingState.value = updatedState
                PermissionLogger.d(TAG, "权限申请原因已更新: $requestId -> $newReason")
            }
        }
    }
    
    /**
     * 检查特定权限是否正在申请中
     */
    fun isPermissionRequesting(permission: String): Boolean {
        return activeRequests.values.any { it.permissions.contains(permission) }
    }
    
    /**
     * 获取包含特定权限的申请状态
     */
    fun getRequestingPermissionState(permission: String): PermissionRequestingState? {
        // When several active requests contain the permission, the first in iteration order is
        // returned.
        return activeRequests.values.find { it.permissions.contains(permission) }
    }
}
