/*
 * Tracks Android permission state for UI code as observable flows: a cached map of per-permission
 * states, a requesting flag, the list of in-flight requests and the latest request result.
 * requestPermissions is the main write path; it delegates to PermissionManager, logs the outcome
 * through PermissionLogger, and then re-reads the requested permissions into the cache through
 * refreshPermissionStates. The query helpers read that cache first and fall back to
 * PermissionChecker for permissions not yet cached. The observe and combine methods turn the
 * shared flows into lifecycle-bound callbacks or derived StateFlows.
 */
package com.evdanex.roadtravel.basiclibrary.permission.viewmodel

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.evdanex.roadtravel.basiclibrary.permission.core.MultiplePermissionState
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionManager
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionRequest
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionResult
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionState
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionStatus
import com.evdanex.roadtravel.basiclibrary.permission.utils.PermissionChecker
import com.evdanex.roadtravel.basiclibrary.permission.utils.PermissionLogger
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 权限状态持有器
 *
 * 管理Composable中的权限状态
 * 提供响应式的权限状态更新
 */
class PermissionStateHolder(
    private val context: Context,
    private val permissionManager: PermissionManager
) {
    
    companion object {
        private const val TAG = "PermissionStateHolder"
    }
    
    // 权限状态流
    private val _permissionStates = MutableStateFlow<Map<String, PermissionState>>(emptyMap())
    val permissionStates: StateFlow<Map<String, PermissionState>> = _permissionStates.asStateFlow()
    
    // 请求状态
    private val _isRequesting = MutableStateFlow(false)
    val isRequesting: StateFlow<Boolean> = _isRequesting.asStateFlow()
    
    // 最后的权限请求结果
    private val _lastResult = MutableStateFlow<PermissionResult?>(null)
    val lastResult: StateFlow<PermissionResult?> = _lastResult.asStateFlow()
    
    // 正在请求的权限
    private val _activeRequests = MutableStateFlow<List<PermissionRequest>>(emptyList())
    val activeRequests: StateFlow<List<PermissionRequest>> = _activeRequests.asStateFlow()
    
    /**
     * 检查单个权限状态
     */
    fun checkPermission(permission: String, activity: ComponentActivity? = null): StateFlow<PermissionState> {
        // The flow emits a single checked state and completes, so collectors see UNKNOWN first and
        // then the real state; the shared upstream in GlobalScope stops 5 seconds after the last
        // subscriber leaves.
        return flow {
            val state = PermissionChecker.getPermissionState(context, permission, activity)
            emit(state)
        }.stateIn(
            scope = GlobalScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = PermissionState(
                permission = permission,
                status = PermissionStatus.UNKNOWN
            )
        )
    }
    
    /**
     * 检查多个权限状态
     */
    fun checkPermissions(
        permissions: List<String>,
        activity: ComponentActivity? = null
    ): StateFlow<MultiplePermissionState> {
        // Works like checkPermission for a list, with an empty MultiplePermissionState until the
        // single check finishes.
        return flow {
            val state = PermissionChecker.getPermissionsState(context, permissions, activity)
            emit(state)
        }.stateIn(
            scope = GlobalScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = MultiplePermissionState(emptyMap())
        )
    }
    
    /**
     * 请求权限
     */
    suspend fun requestPermissions(request: PermissionRequest): PermissionResult {
        PermissionLogger.logPermissionRequestStart(
            request.permissions,
            request.requestId,
            request.source
        )
        
        _isRequesting.value = true
        // Appending rather than replacing keeps earlier concurrent requests visible in
        // activeRequests.
        _activeRequests.value = _activeRequests.value + request
        
        try {
            // If this call throws, the exception propagates, lastResult keeps its previous value
            // and no refresh happens, but the finally block still clears this request.
            val result = permissionManager.requestPermissions(request)
            _lastResult.value = result
            
            // 记录结果
            when (result) {
                is PermissionResult.Granted -> {
                    // A Granted result counts every requested permission as granted, so the same
                    // list is passed as both requested and granted, with nothing denied.
                    PermissionLogger.logPermissionRequestResult(
                        result.permissions,
                        result.permissions,
                        emptyList(),
                        result.requestId
                    )
                }
                is PermissionResult.Denied -> {
                    PermissionLogger.logPermissionRequestResult(
                        result.permissions,
                        result.grantedPermissions,
                        result.deniedPermissions,
                        result.requestId
                    )
                }
                is PermissionResult.Cancelled -> {
                    PermissionLogger.logPermissionRequestCancelled(
                        result.permissions,
                        result.requestId,
                        result.reason
                    )
                }
                is PermissionResult.Error -> {
                    PermissionLogger.logPermissionRequestError(
                        result.permissions,
                        result.requestId,
                        result.error
                    )
                }
                is PermissionResult.Timeout -> {
                    PermissionLogger.logPermissionRequestTimeout(
                        result.permissions,
                        result.requestId,
                        result.timeoutMillis
                    )
                }
            }
            
            // 更新权限状态
            refreshPermissionStates(request.permissions)
            
            return result
            
        } finally {
            // The request is removed by requestId, so every entry sharing that id goes; with
            // requests A and B in flight, finishing A leaves [B] and isRequesting stays true.
            _activeRequests.value = _activeRequests.value.filter { it.requestId != request.requestId }
            _isRequesting.value = _activeRequests.value.isNotEmpty()
        }
    }
    
    /**
     * 刷新权限状态
     */
    fun refreshPermissionStates(permissions: List<String>? = null) {
        // Null means refresh every permission already cached; an empty list or an empty cache
        // returns early and leaves the map untouched.
        val targetPermissions = permissions ?: _permissionStates.value.keys.toList()
        
        if (targetPermissions.isEmpty()) return
        
        // Changes go into a copy and are published in one assignment, so collectors get one update
        // per refresh instead of one per permission.
        val newStates = _permissionStates.value.toMutableMap()
        
        targetPermissions.forEach { permission ->
            val state = PermissionChecker.getPermissionState(context, permission)
            val oldState = newStates[permission]
            
            // 记录状态变化
            if (oldState?.status != state.status) {
                // A permission that was not cached before is logged as changing from UNKNOWN.
                PermissionLogger.logPermissionStateChange(
                    permission,
                    oldState?.status?.name ?: PermissionStatus.UNKNOWN.name,
                    state.status.name
                )
            }
            
            newStates[permission] = state
        }
        
        _permissionStates.value = newStates
    }
    
    /**
     * 获取权限状态
     */
    fun getPermissionState(permission: String): PermissionState? {
        return _permissionStates.value[permission]
    }
    
    /**
     * 检查权限是否已授予
     */
    fun isPermissionGranted(permission: String): Boolean {
        val state = getPermissionState(permission)
        // The cached state is used when present; otherwise the checker is asked directly, and that
        // answer is not written back to the cache.
        return state?.isGranted() ?: PermissionChecker.isPermissionGranted(context, permission)
    }
    
    /**
     * 检查权限是否全部已授予
     */
    fun arePermissionsGranted(permissions: List<String>): Boolean {
        // An empty list yields true.
        return permissions.all { isPermissionGranted(it) }
    }
    
    /**
     * 获取被拒绝的权限列表
     */
    fun getDeniedPermissions(permissions: List<String>): List<String> {
        // The filter keeps the input order; a permission is denied here whenever
        // isPermissionGranted is false, whatever its cached status.
        return permissions.filter { !isPermissionGranted(it) }
    }
    
    /**
     * 获取已授予的权限列表
     */
    fun getGrantedPermissions(permissions: List<String>): List<String> {
        return permissions.filter { isPermissionGranted(it) }
    }
    
    /**
     * 清除权限状态
     */
    fun clearPermissionStates() {
        // After clearing, refreshPermissionStates() with no argument does nothing until
        // permissions are cached again by an explicit list.
        _permissionStates.value = emptyMap()
    }
    
    /**
     * 清除最后的结果
     */
    fun clearLastResult() {
        _lastResult.value = null
    }
    
    /**
     * 观察权限变化
     */
    fun observePermissionChanges(
        permissions: List<String>,
        lifecycleOwner: LifecycleOwner,
        onPermissionChanged: (String, PermissionState) -> Unit
    ) {
        lifecycleOwner.lifecycleScope.launch {
            // StateFlow replays its current value, so the callback fires at once for each listed
            // permission in the cache, and again on every later map change; permissions missing
            // from the map are skipped, and collection ends when the lifecycle scope is cancelled.
            permissionStates.collect { states ->
                permissions.forEach { permission ->
                    states[permission]?.let { state ->
                        onPermissionChanged(permission, state)
                    }
                }
            }
        }
    }
    
    /**
     * 观察权限请求结果
     */
    fun observePermissionResults(
        lifecycleOwner: LifecycleOwner,
        onResult: (PermissionResult) -> Unit
    ) {
        lifecycleOwner.lifecycleScope.launch {
            // Null, the initial value and the value set by clearLastResult, is dropped, so only
            // real results reach the callback.
            lastResult.filterNotNull().collect { result ->
                onResult(result)
            }
        }
    }
    
    /**
     * 组合权限状态
     */
    fun combinePermissionStates(permissions: List<String>): StateFlow<MultiplePermissionState> {
        // Uncached permissions are checked live on each emission without being stored, and the
        // result map follows the order of the given list.
        return permissionStates.map { states ->
            val permissionStates = permissions.associateWith { permission ->
                states[permission] ?: PermissionChecker.getPermissionState(context, permission)
            }
            MultiplePermissionState(permissionStates)
        }.stateIn(
            scope = GlobalScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = MultiplePermissionState(emptyMap())
        )
    }
}
