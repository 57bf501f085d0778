/*
 * Location-permission composables built on EnhancedPermissionRequester. The main requester builds
 * the permission list and dialog config from includeBackgroundLocation, and ties a
 * LocationPermissionRequesterState to the LocationViewModel. Each result goes through a callback
 * that acts on Granted or Denied and then always calls onResult. Every time the inner content is
 * composed, the latest permissionState is pushed into locationState before content sees it. The
 * basic variant and the button both wrap this wiring.
 */
package com.evdanex.roadtravel.basiclibrary.location.compose

import android.Manifest
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evdanex.roadtravel.basiclibrary.location.viewmodel.LocationViewModel
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.permission.compose.EnhancedPermissionRequester
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionRequestConfig
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 增强的位置权限请求器 Composable
 *
 * 基于 EnhancedPermissionRequester 的位置权限请求组件
 * 支持前台位置权限和可选的后台位置权限
 */
@Composable
fun EnhancedLocationPermissionRequester(
    includeBackgroundLocation: Boolean = false,
    onResult: (PermissionResult) -> Unit = {},
    onGranted: () -> Unit = {},
    content: @Composable (LocationPermissionRequesterState) -> Unit
) {
    val context = LocalContext.current
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so other
    // composables under the same owner get the same LocationViewModel.
    val viewModel: LocationViewModel = viewModel()

    // 构建位置权限列表
    val permissions = remember(includeBackgroundLocation) {
        // With the flag set on API 29+ this yields three permissions. On API 28 it yields only
        // fine and coarse location.
        buildLocationPermissionsList(includeBackgroundLocation)
    }

    // 权限配置
    val config = remember(includeBackgroundLocation) {
        createLocationPermissionConfig(includeBackgroundLocation)
    }

    // 位置权限请求器状态
    val locationState = remember(permissions, config) {
        // Both keys change only when includeBackgroundLocation changes, so flipping the flag
        // creates a fresh state. The viewModel is not a key.
        LocationPermissionRequesterState(viewModel, permissions, includeBackgroundLocation)
    }

    // 权限结果回调
    val enhancedOnResult = remember(onGranted, locationState, onResult) {
        { result: PermissionResult ->
            LogManager.d("EnhancedLocationPermissionRequester", "权限申请结果: $result")

            // Granted runs onGranted and Denied passes the denied list to the state. Any other
            // result is only logged.
            when (result) {
                is PermissionResult.Granted -> {
                    LogManager.d("EnhancedLocationPermissionRequester", "位置权限已授予，开始定位")
                    onGranted()
                }
                is PermissionResult.Denied -> {
                    LogManager.w("EnhancedLocationPermissionRequester", "位置权限被拒绝: ${result.deniedPermissions}")
                    locationState.handlePermissionDenied(result.deniedPermissions)
                }
                else -> {
                    LogManager.w("EnhancedLocationPermissionRequester", "位置权限申请失败: $result")
                }
            }

            // Called after the branch above, so the caller's onResult sees a state that Denied
            // handling has already updated.
            onResult(result)
        }
    }

    // 使用基础权限请求器
    EnhancedPermissionRequester(
        permissions = permissions,
        config = config,
        onPermissionResult = enhancedOnResult
    ) { permissionState ->
        // 更新位置权限状态
        locationState.updatePermissionState(permissionState)

        // 渲染内容
        content(locationState)
    }
}

/**
 * 构建位置权限列表
 */
private fun buildLocationPermissionsList(includeBackgroundLocation: Boolean): List<String> {
    val permissions = mutableListOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    // 添加后台位置权限（Android 10+）
    if (includeBackgroundLocation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // ACCESS_BACKGROUND_LOCATION is only defined from API 29 (Q), so the flag is ignored on
        // older devices.
        permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    }

    return permissions
}

/**
 * 创建位置权限配置
 */
private fun createLocationPermissionConfig(includeBackgroundLocation: Boolean): PermissionRequestConfig {
    // Only the rationale message depends on the flag. The title, settings texts and denial-dialog
    // texts stay the same.
    return PermissionRequestConfig(
        showRationaleDialog = true,
        rationaleTitle = "位置权限申请",
        rationaleMessage = if (includeBackgroundLocation) {
            "需要位置权限来提供精确的导航和定位服务，包括后台位置更新，帮助您获得更好的使用体验。"
        } else {
            "需要位置权限来提供精确的导航和定位服务，帮助您找到最佳路线和附近的景点。"
        },
        showSettingsDialog = true,
        settingsTitle = "开启位置权限",
        settingsMessage = "请在设置中开启位置权限，以便应用为您提供精确的导航和定位服务。",
        showDenialDialog = true,
        enableDenialHistory = true,
        denialDialogTitle = "位置权限申请",
        denialDialogMessage = "您已经拒绝了位置权限，如需使用导航和定位功能需要您同意此权限"
    )
}

/**
 * 简化的位置权限请求器
 *
 * 用于快速集成位置权限请求，使用最小化配置
 */
@Composable
fun BasicLocationPermissionRequester(
    onResult: (PermissionResult) -> Unit = {},
    onGranted: () -> Unit = {},
    content: @Composable (LocationPermissionRequesterState) -> Unit
) {
    // On API 29+ this delegates with background location off. Below that it repeats the same
    // wiring inline.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Android 10+ 使用前台位置权限
        EnhancedLocationPermissionRequester(
            includeBackgroundLocation = false,
            onResult = onResult,
            onGranted = onGranted,
            content = content
        )
    } else {
        // Android 9 及以下使用传统位置权限
        val viewModel: LocationViewModel = viewModel()

        // Below API 29 the list is always the two foreground permissions.
        val permissions = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )

        // The config is rebuilt on every recomposition because it is not remembered. The state is
        // remembered without keys, so it lasts as long as this composition.
        val config = createLocationPermissionConfig(includeBackgroundLocation = false)
        val locationState = remember { LocationPermissionRequesterState(viewModel, permissions, includeBackgroundLocation = false) }

        EnhancedPermissionRequester(
            permissions = permissions,
            config = config,
            onPermissionResult = { result: PermissionResult ->
                if (result is PermissionResult.Granted) {
                    // In this branch only Granted is acted on. A Denied result goes straight to
                    // onResult without handlePermissionDenied being called.
                    onGranted()
                }
                onResult(result)
            }
        ) { permissionState ->
            locationState.updatePermissionState(permissionState)
            content(locationState)
        }
    }
}

/**
 * 位置权限请求按钮组件
 *
 * 提供一个简化的按钮组件，用于触发位置权限请求
 */
@Composable
fun LocationPermissionButton(
    includeBackgroundLocation: Boolean = false,
    onGranted: () -> Unit = {},
    buttonContent: @Composable (onClick: () -> Unit, isRequesting: Boolean) -> Unit
) {
    EnhancedLocationPermissionRequester(
        includeBackgroundLocation = includeBackgroundLocation,
        onGranted = onGranted
    ) { locationState ->
        val handleClick: () -> Unit = remember(locationState) {
            {
                // Each click starts a new coroutine on the main dispatcher to run
                // requestLocationPermissions. The lambda is remembered per locationState, so it is
                // reused while that state object stays the same.
                CoroutineScope(Dispatchers.Main).launch {
                    locationState.requestLocationPermissions()
                }
            }
        }

        // isRequesting is read during composition, so the button reflects it on the next
        // recomposition.
        buttonContent(handleClick, locationState.isRequesting())
    }
}
