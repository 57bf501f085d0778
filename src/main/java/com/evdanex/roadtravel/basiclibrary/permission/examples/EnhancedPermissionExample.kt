/*
 * Shows three permission-request demos (location, storage and camera) stacked on one screen, plus
 * a card that reports the most recent result. Each demo builds a permission list and a
 * PermissionRequestConfig, wraps its buttons in EnhancedPermissionRequester, and hands the
 * parent's callback through as onPermissionResult. The parent keeps two pieces of remembered state
 * that all three callbacks write to: the last PermissionResult and a flag saying whether the
 * result card is visible. Because they share this state, a result from any demo replaces the
 * previous one. Button clicks launch calls on a composition-scoped coroutine scope, and each
 * request button is disabled while permissionState.isRequesting is true.
 */
package com.evdanex.roadtravel.basiclibrary.permission.examples

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evdanex.roadtravel.basiclibrary.permission.compose.EnhancedPermissionRequester
import com.evdanex.roadtravel.basiclibrary.permission.config.PermissionConfig
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionRequestConfig
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionResult
import kotlinx.coroutines.launch

/**
 * 增强权限框架使用示例
 *
 * 包括位置权限、存储权限组、相机权限等场景，并显示申请结果。
 */
@Composable
fun EnhancedPermissionExample() {
    // Holds only the result from whichever demo reported last. It starts as null, which keeps the
    // result card hidden until the first result arrives.
    var permissionResult by remember { mutableStateOf<PermissionResult?>(null) }
    // This flag is kept separate from the result so the card can be dismissed without discarding
    // the stored value. The close button clears the flag, and the next result sets it again.
    var showResult by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "增强权限框架示例",
            style = MaterialTheme.typography.headlineMedium
        )

        Text(
            text = "此示例展示了优化后的权限申请功能，包括：\n" +
                    "• 权限拒绝历史记录\n" +
                    "• 智能权限申请策略\n" +
                    "• 友好的用户提示\n" +
                    "• 自动跳转设置页面\n" +
                    "• 权限申请时显示描述覆盖层",
            style = MaterialTheme.typography.bodyMedium
        )

        HorizontalDivider()

        // 示例1: 位置权限申请
        LocationPermissionExample { result ->
            permissionResult = result
            // Both assignments run in the same callback, so a card that was dismissed earlier
            // reappears, now showing the newest result.
            showResult = true
        }

        HorizontalDivider()

        // 示例2: 存储权限申请
        StoragePermissionExample { result ->
            permissionResult = result
            // Same pattern as the location callback. A storage result overwrites whatever the
            // location or camera demo stored before.
            showResult = true
        }

        HorizontalDivider()

        // 示例3: 相机权限申请
        CameraPermissionExample { result ->
            permissionResult = result
            // Same pattern again for the camera result. The card always reflects the last demo
            // that reported, not a per-demo history.
            showResult = true
        }

        // 显示权限申请结果
        if (showResult && permissionResult != null) {
            // The card appears only when the flag is true and a result exists. The `!!` and `as`
            // uses below depend on this null check, because a `by`-delegated local var cannot be
            // smart-cast.
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = if (permissionResult!!.isSuccess()) {
                        MaterialTheme.colorScheme.primaryContainer
                    } else {
                        // Any result whose isSuccess() returns false is shown on the error
                        // container color.
                        MaterialTheme.colorScheme.errorContainer
                    }
                )
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "权限申请结果",
                        style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // The Denied and Error branches cast to the subtype to read deniedPermissions
                    // and getErrorMessage(). The other branches use permissions, which is declared
                    // on PermissionResult itself. The else branch supplies fallback text for any
                    // result type not listed here.
                    Text(
                        text = when (permissionResult) {
                            is PermissionResult.Granted -> "权限已授予: ${permissionResult!!.permissions}"
                            is PermissionResult.Denied -> "权限被拒绝: ${(permissionResult as PermissionResult.Denied).deniedPermissions}"
                            is PermissionResult.Cancelled -> "权限申请被取消: ${permissionResult!!.permissions}"
                            is PermissionResult.Timeout -> "权限申请超时: ${permissionResult!!.permissions}"
                            is PermissionResult.Error -> "权限申请出错: ${(permissionResult as PermissionResult.Error).getErrorMessage()}"
                            else -> "未知结果"
                        },
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // Only the visibility flag is reset, so the stored result stays until a demo
                    // reports a new one.
                    Button(
                        onClick = { showResult = false },
                        content = ComposableSingletonsEnhancedPermissionExampleKt.`lambda$488812660`
                    )
                }
            }
        }
    }
}

/**
 * 位置权限申请示例
 */
@Composable
fun LocationPermissionExample(
    onResult: (PermissionResult) -> Unit
) {
    // Tied to this composable's place in composition. Coroutines launched from the buttons below
    // are cancelled when the composable leaves composition.
    val scope = rememberCoroutineScope()

    val fineLocationPermission = android.Manifest.permission.ACCESS_FINE_LOCATION
    val coarseLocationPermission = android.Manifest.permission.ACCESS_COARSE_LOCATION

    // Fine and coarse location are requested together as one list, and both are covered by the
    // same config and callback.
    val locationPermissions = listOf(fineLocationPermission, coarseLocationPermission)

    // 自定义请求配置
    val locationRequestConfig = PermissionRequestConfig(
        showRationaleDialog = true,
        rationaleTitle = "位置权限申请",
        rationaleMessage = "应用需要获取您的位置信息来提供导航和定位服务",
        showSettingsDialog = true,
        settingsTitle = "开启位置权限",
        settingsMessage = "请在设置中开启位置权限，以便应用为您提供更好的服务",
        enableDenialHistory = true,
        showDenialDialog = true,
        denialDialogTitle = "位置权限申请",
        denialDialogMessage = "您已经拒绝了位置权限，如需使用导航和定位功能需要您同意此权限",
        denialThreshold = 1
    )

    // The config enables the rationale, settings and denial dialogs with location-specific texts.
    // How each flag and denialThreshold is applied is decided by the requester. The
    // permissionState passed into the content lambda drives the button's enabled flag and is also
    // handed to the request and clear helpers.
    EnhancedPermissionRequester(
        permissions = locationPermissions,
        config = locationRequestConfig,
        onPermissionResult = onResult
    ) { permissionState ->
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "位置权限示例",
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Disabled while isRequesting is true, so a second tap cannot start an overlapping
                // request while one is still running.
                Button(
                    onClick = {
                        scope.launch {
                            requestLocationPermissions(permissionState)
                        }
                    },
                    enabled = !permissionState.isRequesting,
                    content = ComposableSingletonsEnhancedPermissionExampleKt.`lambda$_237389074`
                )

                // This button has no enabled condition, so clearing history is possible even while
                // a request is in progress.
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // Clears the stored denials of the permissions this permissionState
                            // covers, so the next request goes to the system again.
                            clearLocationDenialHistory(permissionState)
                        }
                    },
                    content = ComposableSingletonsEnhancedPermissionExampleKt.`lambda$1606299436`
                )
            }
        }
    }
}

/**
 * 存储权限申请示例
 */
@Composable
fun StoragePermissionExample(
    onResult: (PermissionResult) -> Unit
) {
    val scope = rememberCoroutineScope()

    // 使用权限组申请存储权限
    val storagePermissions = listOf(
        android.Manifest.permission.READ_EXTERNAL_STORAGE,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    // 使用预配置的存储权限组，没有时使用默认配置
    val storageConfig = PermissionConfig.getPermissionGroupConfig("storage")
        ?: PermissionConfig.getDefaultRequestConfig()

    // Unlike the other two demos, the storage config comes from PermissionConfig's "storage" group
    // entry and falls back to the default config when that lookup returns null. Its dialog texts
    // therefore depend on central configuration rather than on values written inline here.
    EnhancedPermissionRequester(
        permissions = storagePermissions,
        config = storageConfig,
        onPermissionResult = onResult
    ) { permissionState ->
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "存储权限示例",
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Launches the storage request on the shared scope and follows the same
                // isRequesting gating as the location button.
                Button(
                    onClick = {
                        scope.launch {
                            requestStoragePermissions(permissionState)
                        }
                    },
                    enabled = !permissionState.isRequesting,
                    content = ComposableSingletonsEnhancedPermissionExampleKt.`lambda$_613525326`
                )

                // Clears stored denial history for the storage permissions through this demo's
                // permissionState. Like the location clear button, it is always enabled.
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            clearStorageDenialHistory(permissionState)
                        }
                    },
                    content = ComposableSingletonsEnhancedPermissionExampleKt.`lambda$_1523882828`
                )
            }
        }
    }
}

/**
 * 相机权限申请示例
 */
@Composable
fun CameraPermissionExample(
    onResult: (PermissionResult) -> Unit
) {
    val scope = rememberCoroutineScope()

    // Even a single permission is passed as a list, because EnhancedPermissionRequester takes a
    // list here just as it does for the two-permission demos.
    val cameraPermissions = listOf(android.Manifest.permission.CAMERA)

    // 自定义相机权限配置
    val cameraConfig = PermissionRequestConfig(
        showRationaleDialog = true,
        rationaleTitle = "相机权限申请",
        rationaleMessage = "应用需要使用相机来拍照和录制视频",
        showSettingsDialog = true,
        settingsTitle = "开启相机权限",
        settingsMessage = "请在设置中开启相机权限",
        enableDenialHistory = true,
        showDenialDialog = true,
        denialDialogTitle = "相机权限申请",
        denialDialogMessage = "您已经拒绝了相机权限，如需使用拍照功能需要您同意此权限",
        denialThreshold = 1
    )

    // The camera config uses the same flags and denialThreshold as the location config, so only
    // the texts differ between these two demos.
    EnhancedPermissionRequester(
        permissions = cameraPermissions,
        config = cameraConfig,
        onPermissionResult = onResult
    ) { permissionState ->
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "相机权限示例",
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Request button for the camera, gated on isRequesting in the same way so only one
                // camera request runs at a time.
                Button(
                    onClick = {
                        scope.launch {
                            requestCameraPermissions(permissionState)
                        }
                    },
                    enabled = !permissionState.isRequesting,
                    content = ComposableSingletonsEnhancedPermissionExampleKt.`lambda$_1406710722`
                )

                // Clears the camera denial history through the same permissionState; this button
                // stays enabled during a request.
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            clearCameraDenialHistory(permissionState)
                        }
                    },
                    content = ComposableSingletonsEnhancedPermissionExampleKt.`lambda$_327698436`
                )
            }
        }
    }
}
