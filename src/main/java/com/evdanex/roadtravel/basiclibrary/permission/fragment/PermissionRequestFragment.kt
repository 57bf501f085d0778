/*
 * Serves one permission request at a time as a headless fragment. onCreate registers a
 * multiple-permission launcher. requestPermissions suspends the caller, parks its continuation in
 * pendingCallback together with the id and list, and shows the system dialog. The launcher's
 * callback then turns the returned map into Granted or Denied and resumes the caller. The three
 * pending fields are set and cleared together, and each of result, replacement, launch failure,
 * cancellation and onDestroy clears them. requestPermissions needs onCreate to have run and the
 * fragment to be attached, since it reads requireContext.
 */
package com.evdanex.roadtravel.basiclibrary.permission.fragment

import android.content.pm.PackageManager
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionResult
import com.evdanex.roadtravel.basiclibrary.permission.utils.PermissionLogger

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 权限申请Fragment
 *
 * 通过Fragment机制来处理权限申请
 */
class PermissionRequestFragment : Fragment() {

    companion object {
        private const val TAG = "PermissionRequestFragment"
        const val FRAGMENT_TAG = "permission_request_fragment"
    }

    /**
     * Stays null until onCreate registers it, and requestPermissions checks for that first.
     */
    private var permissionLauncher: ActivityResultLauncher<Array<String>>? = null
    /**
     * Wraps the continuation of the single waiting request, and is null when nothing is waiting.
     */
    private var pendingCallback: ((PermissionResult) -> Unit)? = null
    private var pendingRequestId: String? = null
    private var pendingPermissions: List<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PermissionLogger.d(TAG, "PermissionRequestFragment创建")

        // 注册权限申请结果回调
        permissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            handlePermissionResult(permissions)
        }
        PermissionLogger.d(TAG, "权限启动器注册完成")
    }

    /**
     * 申请权限
     * @param permissions 权限列表
     * @param requestId 请求ID
     * @return 权限申请结果
     */
    suspend fun requestPermissions(
        permissions: List<String>,
        requestId: String
    ): PermissionResult = suspendCancellableCoroutine { continuation ->
        PermissionLogger.d(TAG, "开始申请权限: $permissions, 请求ID: $requestId")

        // Without a launcher no dialog can be shown, so the caller resumes at once with Error
        // instead of suspending forever.
        if (permissionLauncher == null) {
            PermissionLogger.e(TAG, "权限启动器未初始化")
            val errorResult = PermissionResult.Error(
                permissions, requestId, IllegalStateException("权限启动器未初始化")
            )
            continuation.resume(errorResult)
            return@suspendCancellableCoroutine
        }

        // 检查是否已经有权限
        val context = requireContext()
        val alreadyGranted = permissions.filter { permission ->
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }

        // Compares counts: if every requested permission is already granted, no dialog is shown.
        // An empty list also passes (0 == 0) and resumes Granted with no permissions.
        if (alreadyGranted.size == permissions.size) {
            PermissionLogger.d(TAG, "所有权限已授予: $permissions")
            continuation.resume(PermissionResult.Granted(permissions, requestId))
            return@suspendCancellableCoroutine
        }

        // 保存请求信息
        pendingCallback?.invoke(
            PermissionResult.Error(
                pendingPermissions.orEmpty(),
                pendingRequestId.orEmpty(),
                IllegalStateException("权限请求被新的请求替代")
            )
        )
        // The launcher's result carries no request id, so handlePermissionResult can only pair it
        // with what is stored here. The earlier waiting request was just resumed with Error above,
        // so it does not hang.
        pendingCallback = { result ->
            continuation.resume(result)
        }
        pendingRequestId = requestId
        pendingPermissions = permissions

        // 启动权限申请
        try {
            PermissionLogger.d(TAG, "启动系统权限弹窗")
            // The !! holds because the null case returned earlier. The answer arrives later
            // through handlePermissionResult, not from this call.
            permissionLauncher!!.launch(permissions.toTypedArray())
        } catch (e: Exception) {
            PermissionLogger.e(TAG, "启动权限申请失败", e)
            // The pending fields are cleared so that a stray later result finds nothing pending
            // and only logs a warning.
            pendingCallback = null
            pendingRequestId = null
            pendingPermissions = null
            continuation.resume(
                PermissionResult.Error(permissions, requestId, e)
            )
        }

        // 处理取消情况
        continuation.invokeOnCancellation {
            PermissionLogger.d(TAG, "权限请求被取消: $requestId")
            // Cancellation only drops the stored callback. A system result arriving afterwards
            // takes the no-pending-request branch in handlePermissionResult and is ignored.
            pendingCallback = null
            pendingRequestId = null
            pendingPermissions = null
        }
    }

    /**
     * 处理权限申请结果
     */
    private fun handlePermissionResult(permissions: Map<String, Boolean>) {
        // The fields are copied into locals before being cleared. A missing piece means no request
        // is waiting, for example after cancellation or replacement.
        val callback = pendingCallback
        val requestId = pendingRequestId
        val originalPermissions = pendingPermissions

        if (callback == null || requestId == null || originalPermissions == null) {
            PermissionLogger.w(TAG, "收到权限结果但没有待处理的请求")
            return
        }

        PermissionLogger.d(TAG, "处理权限结果: $permissions")

        // 清理待处理的请求
        pendingCallback = null
        pendingRequestId = null
        pendingPermissions = null

        // 分析权限结果
        val grantedPermissions = permissions.filter { it.value }.keys.toList()
        // Granted comes from the returned map; denied is every requested permission not granted there.
        // Example: {CAMERA=true, RECORD_AUDIO=false} gives Denied(denied=[RECORD_AUDIO],
        // granted=[CAMERA]). An empty map gives Denied with every requested permission.
        val deniedPermissions = originalPermissions.filter { permissions[it] != true }

        // Only an empty denied list gives Granted, and that result reports the map's granted keys
        // rather than the originally requested list.
        val result = if (deniedPermissions.isEmpty()) {
            PermissionResult.Granted(grantedPermissions, requestId)
        } else {
            // 获取不再显示授权理由的被拒绝权限（永久拒绝）
            val permanentlyDenied = try {
                // A denied permission whose rationale the system no longer offers counts as
                // permanently denied; one the interrupted request never asked is not. If the fragment
                // is detached, requireActivity throws and none are marked permanent.
                val activity = requireActivity()
                if (activity is ComponentActivity) {
                    deniedPermissions.filter { permission ->
                        permissions[permission] == false && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
                    }
                } else {
                    emptyList()
                }
            } catch (e: Exception) {
                emptyList()
            }

            // Arguments are passed in the order denied, granted, permanently denied, request id.
            PermissionResult.Denied(deniedPermissions, grantedPermissions, permanentlyDenied, requestId)
        }

        PermissionLogger.d(TAG, "Fragment权限申请结果: $result")
        callback.invoke(result)
    }

    override fun onDestroy() {
        super.onDestroy()
        PermissionLogger.d(TAG, "PermissionRequestFragment销毁")
        // A fragment destroyed while a request waits resolves it with Error, so the suspended
        // caller is not left hanging. The fields are cleared before the callback runs, so the
        // callback cannot see them set.
        val callback = pendingCallback
        val requestId = pendingRequestId
        val originalPermissions = pendingPermissions
        pendingCallback = null
        pendingRequestId = null
        pendingPermissions = null
        callback?.invoke(
            PermissionResult.Error(
                originalPermissions.orEmpty(),
                requestId.orEmpty(),
                IllegalStateException("PermissionRequestFragment已销毁")
            )
        )
    }
}
