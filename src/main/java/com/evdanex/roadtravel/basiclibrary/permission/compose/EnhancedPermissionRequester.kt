/*
 * Runs a runtime permission request flow in Compose. A remembered state object bundles the
 * permissions, the config, the permission manager and the host activity. The requester composable
 * reads that state's flags to decide which of three dialogs to show, and forwards each new result
 * to a callback. Dialog confirm buttons close their dialog before launching a forced request. That
 * request's outcome comes back through the state's lastResult, which an effect watches. The
 * single-permission variant wraps one permission in a list and reduces the result to a boolean.
 */
package com.evdanex.roadtravel.basiclibrary.permission.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.evdanex.roadtravel.basiclibrary.permission.config.PermissionConfig
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionManager
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionRequestConfig
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionResult
import com.evdanex.roadtravel.basiclibrary.permission.ui.PermissionDenialDialog
import com.evdanex.roadtravel.basiclibrary.permission.ui.PermissionRationaleDialog
import com.evdanex.roadtravel.basiclibrary.permission.ui.PermissionSettingsDialog
import com.evdanex.roadtravel.basiclibrary.permission.utils.PermissionLogger
import kotlinx.coroutines.launch

/**
 * 创建并记住增强的权限请求器状态
 *
 * @param permissions 要请求的权限列表
 * @param config 请求配置
 */
@Composable
fun rememberEnhancedPermissionRequesterState(
    permissions: List<String>,
    config: PermissionRequestConfig = PermissionConfig.getDefaultRequestConfig()
): EnhancedPermissionRequesterState {
    val context = LocalContext.current
    val lifecycleOwner = androidx.lifecycle.compose.LocalLifecycleOwner.current
    // The cast yields null when the context is not a ComponentActivity, for example a
    // ContextWrapper around it; the initialization check is then skipped and the state gets a null
    // activity.
    val activity = context as? ComponentActivity
    
    // A new state is built only when permissions or config changes by equality, which drops its
    // dialog flags and last result; lists compare by content, so an equal list rebuilt on
    // recomposition keeps the same state.
    return remember(permissions, config) {
        val permissionManager = PermissionManager.getInstance(context)
        
        // 权限管理器未初始化时只记录警告，不在此处重新初始化
        if (activity != null && !permissionManager.isInitialized()) {
            // An uninitialized manager only triggers these warnings; the state is still created
            // with it.
            PermissionLogger.w(
                "EnhancedPermissionRequester",
                "权限管理器未初始化，但当前Activity可能已处于RESUMED状态，跳过重新初始化"
            )
            PermissionLogger.w(
                "EnhancedPermissionRequester",
                "请确保在Activity的onCreate方法中正确初始化权限管理器"
            )
        }

        EnhancedPermissionRequesterState(
            permissions = permissions,
            config = config,
            permissionManager = permissionManager,
            activity = activity
        )
    }
}

/**
 * Composable权限请求器
 * 
 * 提供增强的权限请求功能，支持：
 * - 重复拒绝处理
 * - 权限说明对话框
 * - 跳转系统设置
 * - 权限结果回调
 * 
 * @param permissions 要请求的权限列表
 * @param config 请求配置
 * @param onPermissionResult 权限结果回调
 * @param content 内容Composable
 */
@Composable
fun EnhancedPermissionRequester(
    permissions: List<String>,
    config: PermissionRequestConfig = PermissionConfig.getDefaultRequestConfig(),
    onPermissionResult: (PermissionResult) -> Unit = {},
    content: @Composable (EnhancedPermissionRequesterState) -> Unit
) {
    val state = rememberEnhancedPermissionRequesterState(permissions, config)
    // This scope is cancelled when the requester leaves the composition, which also cancels any
    // forced request still running from a dialog button.
    val scope = rememberCoroutineScope()
    
    // 处理权限结果变化
    LaunchedEffect(state.lastResult) {
        state.lastResult?.let { result ->
            onPermissionResult(result)
        }
    }
    
    // 显示对话框
    if (state.showDenialDialog) {
        PermissionDenialDialog(
            permissions = permissions,
            denialHistory = state.currentDenialHistory,
            title = config.denialDialogTitle,
            message = config.denialDialogMessage,
            onConfirm = {
                state.dismissDenialDialog()
                scope.launch {
                    // The dialog is dismissed before this request starts, so it is not left on
                    // screen during the request.
                    // The result reaches the caller through the effect above.
                    state.forceRequestPermissions()
                }
            },
            onSettings = {
                state.dismissDenialDialog()
                state.dismissSettingsDialog()
            },
            onDismiss = {
                state.dismissDenialDialog()
            }
        )
    }
    
    // Confirming here follows the same order as the denial dialog: close first, then request in
    // the scope, with the result arriving through the effect.
    if (state.showRationaleDialog) {
        PermissionRationaleDialog(
            permissions = permissions,
            title = config.rationaleTitle,
            message = config.rationaleMessage,
            onConfirm = {
                state.dismissRationaleDialog()
                scope.launch {
                    state.forceRequestPermissions()
                }
            },
            onDismiss = {
                state.dismissRationaleDialog()
            }
        )
    }
    
    // Both buttons of this dialog only clear the settings flag.
    if (state.showSettingsDialog) {
        PermissionSettingsDialog(
            permissions = permissions,
            title = config.settingsTitle,
            message = config.settingsMessage,
            onConfirm = {
                state.dismissSettingsDialog()
            },
            onCancel = {
                state.dismissSettingsDialog()
            }
        )
    }
    
    // 渲染内容
    content(state)
}

/**
 * 简化的单权限请求器
 */
@Composable
fun EnhancedSinglePermissionRequester(
    permission: String,
    config: PermissionRequestConfig = PermissionConfig.getDefaultRequestConfig(),
    onPermissionResult: (Boolean) -> Unit = {},
    content: @Composable (EnhancedPermissionRequesterState) -> Unit
) {
    // listOf builds a new list on each recomposition, but it equals the previous one, so the
    // remembered state survives; the callback receives result.isSuccess().
    EnhancedPermissionRequester(
        permissions = listOf(permission),
        config = config,
        onPermissionResult = { result ->
            onPermissionResult(result.isSuccess())
        },
        content = content
    )
}
