/*
 * Compose wrappers that ask for Android runtime permissions and hand a PermissionRequesterState to
 * the caller's content. PermissionRequester is the core: it remembers a state for the permission
 * list and config, loads the current permission states into it when either changes, and passes
 * each non-null lastResult to the result callback. The other composables only choose the
 * permission list and a PermissionRequestConfig, then delegate to PermissionRequester, directly or
 * through SinglePermissionRequester. rememberPermissionRequesterState ties the state's lifetime to
 * the list and config it was built from.
 */
package com.evdanex.roadtravel.basiclibrary.permission.compose

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.evdanex.roadtravel.basiclibrary.permission.config.PermissionConfig
import com.evdanex.roadtravel.basiclibrary.permission.config.PermissionGroups
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionManager
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionRequestConfig
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionResult
import com.evdanex.roadtravel.basiclibrary.permission.utils.PermissionChecker
import com.evdanex.roadtravel.basiclibrary.permission.utils.PermissionLogger

/**
 * 权限请求器组合函数
 *
 * @param permissions 需要请求的权限列表
 * @param config 请求配置
 * @param onPermissionResult 权限结果回调
 * @param content 权限请求器内容
 */
@Composable
fun PermissionRequester(
    permissions: List<String>,
    config: PermissionRequestConfig = PermissionConfig.getDefaultRequestConfig(),
    onPermissionResult: (PermissionResult) -> Unit = {},
    content: @Composable (PermissionRequesterState) -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The safe cast yields null when the composition's context is not a ComponentActivity itself,
    // for example a ContextWrapper. In that case no permission states are loaded into the
    // requester state.
    val activity = context as? ComponentActivity

    // 记住请求器状态
    val requesterState = rememberPermissionRequesterState(permissions, config)

    // 协程作用域
    val coroutineScope = rememberCoroutineScope()

    // 记录框架初始化日志
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this logs once each time this PermissionRequester enters composition.
        // Every nested requester instance logs separately.
        PermissionLogger.logFrameworkInitialized()
    }

    // 监听权限状态变化
    LaunchedEffect(permissions, requesterState) {
        if (activity != null) {
            // The activity is passed along with the context because the checker's signature takes
            // both.
            val permissionStates = PermissionChecker.getPermissionsState(
                context, permissions, activity
            )
            // This runs again only when the permissions list changes by equality or the requester
            // state is recreated, not on every recomposition.
            requesterState.updatePermissionStates(permissionStates)
        }
    }

    // 处理权限结果
    LaunchedEffect(requesterState.lastResult) {
        // The effect restarts only when lastResult differs by equality from the value read at the
        // previous composition. A null result is skipped, and an equal result produced twice in a
        // row does not fire the callback again.
        requesterState.lastResult?.let { result ->
            onPermissionResult(result)
        }
    }

    // 渲染内容
    content(requesterState)
}

/**
 * 单个权限请求器组合函数
 *
 * @param permission 单个权限
 * @param config 请求配置
 * @param onResult 权限结果回调
 * @param content 权限请求器内容
 */
@Composable
fun SinglePermissionRequester(
    permission: String,
    config: PermissionRequestConfig = PermissionConfig.getDefaultRequestConfig(),
    onResult: (Boolean) -> Unit = {},
    content: @Composable (PermissionRequesterState) -> Unit
) {
    // listOf builds a new list on every recomposition, but it compares equal to the previous one.
    // So the remember and LaunchedEffect keys downstream stay unchanged, and the state is not
    // recreated. The full result is reduced to its isSuccess flag.
    PermissionRequester(
        permissions = listOf(permission),
        config = config,
        onPermissionResult = { result ->
            onResult(result.isSuccess())
        },
        content = content
    )
}

/**
 * 权限组请求器组合函数
 *
 * @param groupName 权限组名称
 * @param config 请求配置
 * @param onPermissionResult 权限结果回调
 * @param content 权限请求器内容
 */
@Composable
fun PermissionGroupRequester(
    groupName: String,
    config: PermissionRequestConfig? = null,
    onPermissionResult: (PermissionResult) -> Unit = {},
    content: @Composable (PermissionRequesterState) -> Unit
) {
    // 获取权限组权限列表
    val permissions = remember(groupName) {
        // The permission list is looked up again only when groupName changes.
        PermissionGroups.getPermissions(groupName)
    }

    // 获取权限组配置
    val groupConfig = remember(groupName, config) {
        // Precedence is explicit config, then the group's registered config, then the default. For
        // example, passing null for a group with no registered config falls through to
        // getDefaultRequestConfig().
        config ?: PermissionConfig.getPermissionGroupConfig(groupName)
        ?: PermissionConfig.getDefaultRequestConfig()
    }

    PermissionRequester(
        permissions = permissions,
        config = groupConfig,
        onPermissionResult = onPermissionResult,
        content = content
    )
}

/**
 * 位置权限请求器组合函数
 *
 * @param includeBackground 是否包含后台位置权限
 * @param onPermissionResult 权限结果回调
 * @param content 权限请求器内容
 */
@Composable
fun LocationPermissionRequester(
    includeBackground: Boolean = false,
    onPermissionResult: (PermissionResult) -> Unit = {},
    content: @Composable (PermissionRequesterState) -> Unit
) {
    val permissions = remember(includeBackground) {
        // Filtering keeps every other location permission in its original order and drops only
        // ACCESS_BACKGROUND_LOCATION. The result is remembered per includeBackground value.
        if (includeBackground) {
            PermissionGroups.LOCATION_PERMISSIONS
        } else {
            PermissionGroups.LOCATION_PERMISSIONS.filter {
                it != android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
            }
        }
    }

    // remember has no key, so the same config instance lives for this composable's lifetime.
    // Because the config key never changes, it never forces the requester state to be rebuilt.
    val config = remember {
        PermissionRequestConfig(
            showRationaleDialog = true,
            rationaleTitle = "位置权限申请",
            rationaleMessage = "应用需要获取您的位置信息来提供导航和定位服务",
            showSettingsDialog = true,
            settingsTitle = "开启位置权限",
            settingsMessage = "请在设置中开启位置权限，以便应用为您提供更好的服务"
        )
    }

    PermissionRequester(
        permissions = permissions,
        config = config,
        onPermissionResult = onPermissionResult,
        content = content
    )
}

/**
 * 相机权限请求器组合函数
 *
 * @param onResult 权限结果回调
 * @param content 权限请求器内容
 */
@Composable
fun CameraPermissionRequester(
    onResult: (Boolean) -> Unit = {},
    content: @Composable (PermissionRequesterState) -> Unit
) {
    val config = remember {
        PermissionRequestConfig(
            showRationaleDialog = true,
            rationaleTitle = "相机权限申请",
            rationaleMessage = "应用需要使用相机来拍摄照片和录制视频",
            showSettingsDialog = true,
            settingsTitle = "开启相机权限",
            settingsMessage = "请在设置中开启相机权限"
        )
    }

    // CAMERA goes through the single-permission path, so the caller gets only a Boolean success
    // flag.
    SinglePermissionRequester(
        permission = android.Manifest.permission.CAMERA,
        config = config,
        onResult = onResult,
        content = content
    )
}

/**
 * 存储权限请求器组合函数
 *
 * @param onPermissionResult 权限结果回调
 * @param content 权限请求器内容
 */
@Composable
fun StoragePermissionRequester(
    onPermissionResult: (PermissionResult) -> Unit = {},
    content: @Composable (PermissionRequesterState) -> Unit
) {
    val config = remember {
        PermissionRequestConfig(
            showRationaleDialog = true,
            rationaleTitle = "存储权限申请",
            rationaleMessage = "应用需要访问存储空间来保存和读取文件",
            showSettingsDialog = true,
            settingsTitle = "开启存储权限",
            settingsMessage = "请在设置中开启存储权限"
        )
    }

    // STORAGE_PERMISSIONS is passed as-is, so its contents decide what is requested.
    PermissionRequester(
        permissions = PermissionGroups.STORAGE_PERMISSIONS,
        config = config,
        onPermissionResult = onPermissionResult,
        content = content
    )
}

/**
 * 记住权限请求器状态
 */
@Composable
fun rememberPermissionRequesterState(
    permissions: List<String>,
    config: PermissionRequestConfig = PermissionConfig.getDefaultRequestConfig()
): PermissionRequesterState {
    val context = LocalContext.current
    // Remembered without a key, so the manager is fetched once from the first context. A later
    // change of LocalContext does not replace it.
    val permissionManager = remember { PermissionManager.getInstance(context) }

    // 使用remember记住state对象，当permissions或config变化时重新创建
    val state = remember(permissions, config) {
        // Any change to permissions or config, compared by equality, discards the old state and
        // everything stored in it. With the default config argument, the state survives
        // recomposition only if getDefaultRequestConfig() returns equal values across calls.
        PermissionRequesterState(
            permissions = permissions,
            config = config,
            permissionManager = permissionManager
        )
    }

    return state
}
