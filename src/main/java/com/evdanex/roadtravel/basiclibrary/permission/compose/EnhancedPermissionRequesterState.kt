/*
 * Holds Compose-observable state for requesting one fixed list of permissions through
 * PermissionManager, with each flag backed by mutableStateOf so composables reading the getters
 * recompose when it changes. requestPermissions first checks the activity and the manager's
 * binding to it, then asks the manager for a strategy per permission. A denial, settings or
 * rationale strategy raises the matching dialog flag and returns early without a system request;
 * otherwise the whole list is requested. The dialog flags stay raised until the matching dismiss
 * method clears them. forceRequestPermissions skips the checks and strategy loop and requests
 * directly with denial history turned off.
 */
package com.evdanex.roadtravel.basiclibrary.permission.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateOf
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionDenialHistory
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionManager
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionRequest
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionRequestConfig
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionResult
import com.evdanex.roadtravel.basiclibrary.permission.utils.PermissionLogger

/**
 * 增强权限请求状态类
 * 支持拒绝历史跟踪和智能建议功能
 */
@Stable
class EnhancedPermissionRequesterState internal constructor(
    val permissions: List<String>,
    val config: PermissionRequestConfig,
    private val permissionManager: PermissionManager,
    private val activity: ComponentActivity?
) {
    // 权限请求状态
    private val _isRequesting = mutableStateOf(false)
    /**
     * Only this class writes the backing states; outside code reads them through these getters, so
     * a read during composition subscribes to later changes.
     */
    val isRequesting: Boolean get() = _isRequesting.value

    // 最后一次请求结果
    private val _lastResult = mutableStateOf<PermissionResult?>(null)
    val lastResult: PermissionResult? get() = _lastResult.value

    // 增强功能状态
    private val _showDenialDialog = mutableStateOf(false)
    val showDenialDialog: Boolean get() = _showDenialDialog.value

    private val _showRationaleDialog = mutableStateOf(false)
    val showRationaleDialog: Boolean get() = _showRationaleDialog.value

    private val _showSettingsDialog = mutableStateOf(false)
    val showSettingsDialog: Boolean get() = _showSettingsDialog.value

    private val _currentDenialHistory = mutableStateOf<PermissionDenialHistory?>(null)
    val currentDenialHistory: PermissionDenialHistory? get() = _currentDenialHistory.value

    /**
     * Holds the strategy of the last permission the loop examined, not one per permission.
     */
    private val _currentStrategy = mutableStateOf<com.evdanex.roadtravel.basiclibrary.permission.utils.EnhancedPermissionChecker.PermissionRequestStrategyResult?>(null)
    val currentStrategy: com.evdanex.roadtravel.basiclibrary.permission.utils.EnhancedPermissionChecker.PermissionRequestStrategyResult? get() = _currentStrategy.value

    suspend fun requestPermissions(): PermissionResult {
        // A second call while one is running returns an Error with requestId "duplicate" and
        // leaves every state untouched.
        if (_isRequesting.value) {
            return PermissionResult.Error(
                permissions = permissions,
                requestId = "duplicate",
                error = IllegalStateException("权限请求正在进行中")
            )
        }

        // Without an activity nothing can be requested, so this logs and returns a "no_activity"
        // error.
        if (activity == null) {
            PermissionLogger.e(
                "EnhancedPermissionRequester",
                "无法获取Activity实例，无法申请权限"
            )
            return PermissionResult.Error(
                permissions = permissions,
                requestId = "no_activity",
                error = IllegalStateException("无法获取Activity实例，权限申请失败")
            )
        }

        // 检查权限管理器是否正确初始化
        if (!permissionManager.ensureInitialized(activity)) {
            PermissionLogger.e(
                "EnhancedPermissionRequester",
                "权限管理器未正确初始化，尝试恢复"
            )
            
            // 尝试重新初始化权限管理器
            try {
                // After recovery the binding is checked again with isCurrentActivity instead of
                // treating a call that did not throw as success.
                permissionManager.reinitializeForResumedActivity(activity)
                
                // 再次验证
                if (!permissionManager.isCurrentActivity(activity)) {
                    PermissionLogger.w(
                        "EnhancedPermissionRequester",
                        "权限管理器重新初始化后Activity引用仍然不匹配"
                    )
                    return PermissionResult.Error(
                        permissions = permissions,
                        requestId = "reinit_failed",
                        error = IllegalStateException(
                            "权限管理器重新初始化失败。这通常发生在从其他页面返回后。" +
                            "建议重新进入页面或重启应用。"
                        )
                    )
                }
                
                PermissionLogger.d(
                    "EnhancedPermissionRequester",
                    "权限管理器重新初始化成功，Activity引用已更新"
                )
                
                // 继续权限申请
                PermissionLogger.d(
                    "EnhancedPermissionRequester",
                    "权限管理器重新初始化完成，将继续权限申请流程"
                )
            } catch (e: Exception) {
                PermissionLogger.e(
                    "EnhancedPermissionRequester",
                    "权限管理器重新初始化失败",
                    e
                )
                // Any exception from recovery becomes an Error whose message includes the original
                // message, and the original stays as its cause.
                return PermissionResult.Error(
                    permissions = permissions,
                    requestId = "reinit_exception",
                    error = IllegalStateException(
                        "权限管理器重新初始化失败：${e.message}。" +
                        "建议重新进入页面或重启应用。",
                        e
                    )
                )
            }
        }
        
        PermissionLogger.d(
            "EnhancedPermissionRequester",
            "权限管理器初始化检查通过"
        )

        // The flag is raised only after every precondition passes, so the early errors above never
        // touch it; the finally block lowers it on every exit, including the loop's early returns
        // and exceptions.
        _isRequesting.value = true
        try {
            // 使用增强的权限检查器确定请求策略
            for (permission in permissions) {
                // Permissions are checked in list order, and the first one that needs a dialog or
                // settings ends the whole call. For a list of A then B, where A is ALREADY_GRANTED
                // and B is SHOW_DENIAL_DIALOG, the call returns Cancelled for both A and B with
                // the denial dialog raised.
                val strategyResult = permissionManager.determineRequestStrategy(permission, config)
                _currentStrategy.value = strategyResult

                when (strategyResult.strategy) {
                    com.evdanex.roadtravel.basiclibrary.permission.utils.EnhancedPermissionChecker.PermissionRequestStrategy.SHOW_DENIAL_DIALOG -> {
                        _currentDenialHistory.value = strategyResult.denialHistory
                        _showDenialDialog.value = true
                        // The Cancelled result carries the full list and an empty requestId;
                        // callers tell the case apart by the reason.
                        return PermissionResult.Cancelled(
                            permissions = permissions,
                            reason = "denial_dialog_shown",
                            requestId = ""
                        )
                    }
                    com.evdanex.roadtravel.basiclibrary.permission.utils.EnhancedPermissionChecker.PermissionRequestStrategy.NAVIGATE_TO_SETTINGS -> {
                        _currentDenialHistory.value = strategyResult.denialHistory
                        _showSettingsDialog.value = true
                        // Only the current permission is reported, as both denied and permanently
                        // denied.
                        return PermissionResult.Denied(
                            deniedPermissions = listOf(permission),
                            permanentlyDeniedPermissions = listOf(permission),
                            requestId = "navigate_to_settings"
                        )
                    }
                    // When every permission is already granted, the loop finishes and the request
                    // below still runs for the full list.
                    com.evdanex.roadtravel.basiclibrary.permission.utils.EnhancedPermissionChecker.PermissionRequestStrategy.ALREADY_GRANTED -> {
                        // 权限已授予，跳过
                    }
                    // The rationale check covers the whole list, not just this permission, and
                    // break stops strategy checks for any later permissions.
                    com.evdanex.roadtravel.basiclibrary.permission.utils.EnhancedPermissionChecker.PermissionRequestStrategy.DIRECT_REQUEST -> {
                        // 系统建议说明理由时先显示说明对话框，确认后再请求
                        if (config.showRationaleDialog &&
                            com.evdanex.roadtravel.basiclibrary.permission.utils.PermissionChecker.shouldShowRequestPermissionRationale(activity, permissions)
                        ) {
                            // Unlike the other two dialogs, this one sets no denial history.
                            _showRationaleDialog.value = true
                            return PermissionResult.Cancelled(
                                permissions = permissions,
                                reason = "rationale_dialog_shown",
                                requestId = ""
                            )
                        }
                        // 直接请求权限
                        break
                    }
                }
            }

            // 执行权限请求
            val permissionRequest = PermissionRequest(permissions, config)
            // The request always covers the full list, including permissions the loop found
            // already granted. lastResult is updated only here, so the early returns above leave
            // the previous result in place.
            val result = permissionManager.requestPermissions(permissionRequest)
            _lastResult.value = result
            return result
        } finally {
            _isRequesting.value = false
        }
    }

    /**
     * This path skips the activity check, the manager initialization check and the strategy loop;
     * only the duplicate-call guard stays.
     */
    suspend fun forceRequestPermissions(): PermissionResult {
        if (_isRequesting.value) {
            return PermissionResult.Error(
                permissions = permissions,
                requestId = "duplicate",
                error = IllegalStateException("权限请求正在进行中")
            )
        }

        _isRequesting.value = true
        try {
            // 使用修改后的配置创建请求，跳过拒绝历史检查
            val permissionRequest = PermissionRequest(
                permissions = permissions,
                config = config.copy(enableDenialHistory = false)
            )
            // The copied config turns off denial history for this request only, leaving the stored
            // config unchanged.
            val result = permissionManager.requestPermissions(permissionRequest)
            _lastResult.value = result
            return result
        } finally {
            _isRequesting.value = false
        }
    }

    // 增强功能方法
    fun dismissDenialDialog() {
        // Closing the denial dialog also clears the history and strategy it displayed.
        _showDenialDialog.value = false
        _currentDenialHistory.value = null
        _currentStrategy.value = null
    }

    fun dismissRationaleDialog() {
        // Unlike the other dismiss methods, this one leaves currentStrategy set.
        _showRationaleDialog.value = false
    }

    fun dismissSettingsDialog() {
        _showSettingsDialog.value = false
        _currentDenialHistory.value = null
        _currentStrategy.value = null
    }

    suspend fun clearDenialHistory() {
        // Clears stored history in the manager for each permission, one after another. Only
        // currentDenialHistory is reset locally; dialog flags and currentStrategy keep their
        // values.
        permissions.forEach { permission ->
            permissionManager.clearPermissionDenialHistory(permission)
        }
        _currentDenialHistory.value = null
    }

}
