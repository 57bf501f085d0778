/*
 * Holds Compose-observable request state for one fixed permission list. requestPermissions wraps
 * the list and config in a PermissionRequest, hands it to PermissionManager, stores the result and
 * then re-checks every permission, while isRequesting turns away overlapping calls. The derived
 * flags read permissionStates and stay false until a refresh or update has filled it.
 */
package com.evdanex.roadtravel.basiclibrary.permission.compose

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.evdanex.roadtravel.basiclibrary.permission.core.MultiplePermissionState
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionManager
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionRequest
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionRequestConfig
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionResult

/**
 * 权限请求器状态
 */
class PermissionRequesterState(
    private val permissions: List<String>,
    private val config: PermissionRequestConfig,
    private val permissionManager: PermissionManager
) {

    /**
     * Setters are private, so only requestPermissions changes this and composables reading it
     * recompose.
     */
    var isRequesting by mutableStateOf(false)
        private set

    var lastResult by mutableStateOf<PermissionResult?>(null)
        private set

    var permissionStates by mutableStateOf<MultiplePermissionState?>(null)
        private set

    /**
     * 权限是否已授予
     */
    val allPermissionsGranted: Boolean
        get() = permissionStates?.allGranted ?: false

    /**
     * 权限是否被拒绝
     */
    val hasPermissionsDenied: Boolean
        get() = permissionStates?.anyDenied ?: false

    /**
     * 权限是否被永久拒绝
     */
    val hasPermissionsPermanentlyDenied: Boolean
        get() = permissionStates?.anyPermanentlyDenied ?: false

    /**
     * 请求权限
     */
    suspend fun requestPermissions(): PermissionResult {
        // A call made while another is still running returns an Error with code "duplicate"
        // instead of starting a second request.
        if (isRequesting) {
            return PermissionResult.Error(
                permissions,
                "duplicate",
                IllegalStateException("权限请求正在进行中")
            )
        }

        isRequesting = true

        // The finally block clears isRequesting even if the manager throws or the coroutine is
        // cancelled, so later calls are not locked out.
        return try {
            val request = PermissionRequest(permissions, config)
            val result = permissionManager.requestPermissions(request)

            lastResult = result

            // 更新权限状态
            refreshPermissionStates()

            result
        } finally {
            isRequesting = false
        }
    }

    /**
     * 更新权限状态
     */
    internal fun updatePermissionStates(states: MultiplePermissionState) {
        // Replaces the states directly without asking the manager.
        permissionStates = states
    }

    /**
     * 刷新权限状态
     */
    fun refreshPermissionStates() {
        // Re-queries the manager instead of deriving states from lastResult, so the flags match
        // the current grant status.
        permissionStates = permissionManager.checkPermissions(permissions)
    }
}
