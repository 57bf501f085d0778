/*
 * Turns the UI's permission calls into PermissionRequest objects and runs each one in
 * viewModelScope through a PermissionStateHolder. The holder wraps the PermissionManager from
 * getInstance and publishes per-permission states, a requesting flag, the last result and the
 * active requests as StateFlows, which this class passes through unchanged. initialize hands an
 * activity to the manager before any request goes through it. Group, location, camera and storage
 * methods first resolve permission lists and build fixed dialog configs, then reach the same
 * request path. Check and helper methods delegate to the holder.
 */
package com.evdanex.roadtravel.basiclibrary.permission.viewmodel

import android.Manifest
import android.app.Application
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evdanex.roadtravel.basiclibrary.permission.config.PermissionConfig
import com.evdanex.roadtravel.basiclibrary.permission.config.PermissionGroups
import com.evdanex.roadtravel.basiclibrary.permission.core.MultiplePermissionState
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionManager
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionRequest
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionRequestConfig
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionResult
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionState
import com.evdanex.roadtravel.basiclibrary.permission.utils.PermissionLogger
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * 权限ViewModel
 * 提供响应式的权限管理功能
 */
open class PermissionViewModel(application: Application) : AndroidViewModel(application) {
    
    companion object {
        private const val TAG = "PermissionViewModel"
    }
    
    /**
     * Passed into the state holder, so requests made here and states read here use the same
     * manager object; both are protected so subclasses of this open class can reach them.
     */
    protected val permissionManager = PermissionManager.getInstance(application)
    protected val stateHolder = PermissionStateHolder(application, permissionManager)
    
    // 暴露状态给UI
    val permissionStates: StateFlow<Map<String, PermissionState>> = stateHolder.permissionStates
    /**
     * These flows are the holder's own, so the view model keeps no copy and UI collectors see
     * every update the holder makes.
     */
    val isRequesting: StateFlow<Boolean> = stateHolder.isRequesting
    val lastResult: StateFlow<PermissionResult?> = stateHolder.lastResult
    val activeRequests: StateFlow<List<PermissionRequest>> = stateHolder.activeRequests
    
    /**
     * 初始化权限ViewModel
     * @param activity 必须是ComponentActivity实例
     */
    fun initialize(activity: ComponentActivity) {
        PermissionLogger.d(TAG, "初始化权限ViewModel")
        // Requests launched later go through this manager, which receives the activity here.
        permissionManager.initialize(activity)
    }
    
    // ==================== 权限请求方法 ====================
    
    /**
     * 请求单个权限
     * @param permission 权限名称
     * @param config 请求配置
     * @param source 请求来源
     * @param callback 结果回调
     */
    fun requestPermission(
        permission: String,
        config: PermissionRequestConfig = PermissionConfig.getDefaultRequestConfig(),
        source: String? = null,
        callback: ((PermissionResult) -> Unit)? = null
    ) {
        // The callback runs inside the coroutine only after the holder's request returns, so
        // callers never get a result before this method returns. The job belongs to
        // viewModelScope, so clearing the view model cancels it and the callback may then never
        // run.
        viewModelScope.launch {
            val request = PermissionRequest.single(permission, config, source)
            val result = stateHolder.requestPermissions(request)
            callback?.invoke(result)
        }
    }
    
    /**
     * 请求多个权限
     * @param permissions 权限列表
     * @param config 请求配置
     * @param source 请求来源
     * @param callback 结果回调
     */
    fun requestPermissions(
        permissions: List<String>,
        config: PermissionRequestConfig = PermissionConfig.getDefaultRequestConfig(),
        source: String? = null,
        callback: ((PermissionResult) -> Unit)? = null
    ) {
        viewModelScope.launch {
            // The whole list travels as one request, so the callback receives a single combined
            // result rather than one per permission.
            val request = PermissionRequest.multiple(permissions, config, source)
            val result = stateHolder.requestPermissions(request)
            callback?.invoke(result)
        }
    }
    
    /**
     * 请求权限组
     * @param groupName 权限组名称
     * @param config 请求配置
     * @param source 请求来源
     * @param callback 结果回调
     */
    fun requestPermissionGroup(
        groupName: String,
        config: PermissionRequestConfig? = null,
        source: String? = null,
        callback: ((PermissionResult) -> Unit)? = null
    ) {
        val permissions = PermissionGroups.getPermissions(groupName)
        // An unknown or empty group returns early, and the callback is not invoked at all in that
        // case.
        if (permissions.isEmpty()) {
            PermissionLogger.w(TAG, "权限组 '$groupName' 不存在或为空")
            return
        }
        
        // Precedence is the explicit config, then the group's own config, then the default. For
        // example, with config null and no group config, the default config is used.
        val requestConfig = config ?: PermissionConfig.getPermissionGroupConfig(groupName) 
            ?: PermissionConfig.getDefaultRequestConfig()
        
        requestPermissions(permissions, requestConfig, source, callback)
    }
    
    /**
     * 请求位置权限
     * @param includeBackgroundLocation 是否包含后台位置权限
     * @param callback 结果回调
     */
    fun requestLocationPermissions(
        includeBackgroundLocation: Boolean = false,
        callback: ((PermissionResult) -> Unit)? = null
    ) {
        // Only the list varies with the flag; the rationale and settings texts below are the same
        // for both paths.
        val permissions = if (includeBackgroundLocation) {
            PermissionGroups.LOCATION_PERMISSIONS
        } else {
            // Background location is dropped unless asked for; when included on Android 11 or
            // later, it is requested after the other location permissions are granted.
            PermissionGroups.LOCATION_PERMISSIONS.filter { 
                it != "android.permission.ACCESS_BACKGROUND_LOCATION" 
            }
        }
        
        val config = PermissionRequestConfig(
            showRationaleDialog = true,
            rationaleTitle = "位置权限申请",
            rationaleMessage = "应用需要获取您的位置信息来提供导航和定位服务",
            showSettingsDialog = true,
            settingsTitle = "开启位置权限",
            settingsMessage = "请在设置中开启位置权限，以便应用为您提供更好的服务"
        )
        
        // On Android 11 (API level R) or later with the flag set, the request is split in two
        // steps. Below R, or without the flag, the whole list goes in one request at the end.
        if (includeBackgroundLocation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val foreground = permissions.filter {
                it != "android.permission.ACCESS_BACKGROUND_LOCATION"
            }
            requestPermissions(foreground, config, "location_request") { result ->
                if (result.isSuccess()) {
                    // The second request asks only for background location. Its result is
                    // rewritten: Granted gets the full location list as its permissions, and
                    // Denied gets the foreground permissions added to its granted list, since the
                    // first step granted them. Any other result type is passed on unchanged.
                    requestPermissions(
                        listOf("android.permission.ACCESS_BACKGROUND_LOCATION"),
                        config,
                        "location_request"
                    ) { background ->
                        // The caller gets one result for all the location permissions asked for.
                        callback?.invoke(
                            when (background) {
                                is PermissionResult.Granted -> background.copy(permissions = permissions)
                                is PermissionResult.Denied -> background.copy(grantedPermissions = foreground + background.grantedPermissions)
                                else -> background
                            }
                        )
                    }
                } else {
                    // A failed foreground step reaches the caller as it is, and no background
                    // request is made.
                    callback?.invoke(result)
                }
            }
            // Without this return, the combined request below would also run and ask for
            // background location a second time.
            return
        }
        
        // Reached below R or when background location was not asked for; the list here may still
        // contain it below R.
        requestPermissions(permissions, config, "location_request", callback)
    }
    
    /**
     * 请求相机权限
     * @param callback 结果回调
     */
    fun requestCameraPermission(
        callback: ((Boolean) -> Unit)? = null
    ) {
        // These texts only take effect through the rationale and settings dialogs, which are
        // enabled here.
        val config = PermissionRequestConfig(
            showRationaleDialog = true,
            rationaleTitle = "相机权限申请",
            rationaleMessage = "应用需要使用相机来拍摄照片和录制视频",
            showSettingsDialog = true,
            settingsTitle = "开启相机权限",
            settingsMessage = "请在设置中开启相机权限"
        )
        
        // The full PermissionResult is reduced to isSuccess, so camera callers cannot tell a
        // denial from any other non-success result.
        requestPermission(
            Manifest.permission.CAMERA,
            config,
            "camera_request"
        ) { result ->
            callback?.invoke(result.isSuccess())
        }
    }
    
    /**
     * 请求存储权限
     * @param callback 结果回调
     */
    fun requestStoragePermissions(
        callback: ((PermissionResult) -> Unit)? = null
    ) {
        val config = PermissionRequestConfig(
            showRationaleDialog = true,
            rationaleTitle = "存储权限申请",
            rationaleMessage = "应用需要访问存储空间来保存和读取文件",
            showSettingsDialog = true,
            settingsTitle = "开启存储权限",
            settingsMessage = "请在设置中开启存储权限"
        )
        
        // The permissions come from PermissionGroups.STORAGE_PERMISSIONS as they stand; this
        // method does no filtering by SDK level.
        requestPermissions(PermissionGroups.STORAGE_PERMISSIONS, config, "storage_request", callback)
    }
    
    // ==================== 权限检查方法 ====================
    
    /**
     * 检查权限状态
     * @param permission 权限名称
     * @return PermissionState状态流
     */
    fun checkPermission(permission: String): StateFlow<PermissionState?> {
        // Returns the holder's flow, whose value is nullable, so collectors must handle null as
        // well as a state.
        return stateHolder.checkPermission(permission)
    }
    
    /**
     * 检查多个权限状态
     * @param permissions 权限列表
     * @return MultiplePermissionState状态流
     */
    fun checkPermissions(permissions: List<String>): StateFlow<MultiplePermissionState?> {
        return stateHolder.checkPermissions(permissions)
    }
    
    /**
     * 检查权限组状态
     * @param groupName 权限组名称
     * @return MultiplePermissionState状态流
     */
    fun checkPermissionGroup(groupName: String): StateFlow<MultiplePermissionState?> {
        val permissions = PermissionGroups.getPermissions(groupName)
        // Unlike requestPermissionGroup, there is no empty-group check here, and whatever list
        // getPermissions returns is checked as it is.
        return checkPermissions(permissions)
    }
    
    /**
     * 刷新权限状态
     * @param permissions 要刷新的权限列表
     */
    fun refreshPermissionStates(permissions: List<String>? = null) {
        // A null argument is forwarded as null, and the holder decides what that refreshes.
        stateHolder.refreshPermissionStates(permissions)
    }
    
    // ==================== 辅助方法 ====================
    
    /**
     * 检查权限是否已授权
     * @param permission 权限名称
     * @return 是否已授权
     */
    fun isPermissionGranted(permission: String): Boolean {
        // A synchronous answer from the holder, unlike the flow returned by checkPermission.
        return stateHolder.isPermissionGranted(permission)
    }
    
    /**
     * 检查多个权限是否全部已授权
     * @param permissions 权限列表
     * @return 是否全部已授权
     */
    fun arePermissionsGranted(permissions: List<String>): Boolean {
        return stateHolder.arePermissionsGranted(permissions)
    }
    
    /**
     * 检查权限组是否已全部授权
     * @param groupName 权限组名称
     * @return 是否已全部授权
     */
    fun isPermissionGroupGranted(groupName: String): Boolean {
        val permissions = PermissionGroups.getPermissions(groupName)
        // The group name is resolved the same way as in checkPermissionGroup, and the result
        // depends on what getPermissions returns for that name.
        return arePermissionsGranted(permissions)
    }
    
    /**
     * 获取被拒绝的权限
     * @param permissions 权限列表
     * @return 被拒绝的权限列表
     */
    fun getDeniedPermissions(permissions: List<String>): List<String> {
        // The holder decides which of the given permissions count as denied and returns them as a
        // list.
        return stateHolder.getDeniedPermissions(permissions)
    }
    
    /**
     * 获取已授权的权限
     * @param permissions 权限列表
     * @return 已授权的权限列表
     */
    fun getGrantedPermissions(permissions: List<String>): List<String> {
        return stateHolder.getGrantedPermissions(permissions)
    }
    
    /**
     * 清理权限状态缓存
     */
    fun clearPermissionStates() {
        // Affects the holder's cached states, which feed the permissionStates flow exposed above.
        stateHolder.clearPermissionStates()
    }
    
    /**
     * 清理最后结果
     */
    fun clearLastResult() {
        // Clears the holder's last result, which lastResult exposes.
        stateHolder.clearLastResult()
    }
    
    /**
     * 结合多个权限状态
     * @param permissions 权限列表
     * @return 组合的权限状态流
     */
    fun combinePermissionStates(permissions: List<String>): StateFlow<MultiplePermissionState?> {
        // Delegates to the holder, which builds one flow of the combined state for the given
        // permissions.
        return stateHolder.combinePermissionStates(permissions)
    }
    
    override fun onCleared() {
        super.onCleared()
        // Only logs; the manager and holder are not released here, while launched requests stop
        // with viewModelScope.
        PermissionLogger.d(TAG, "权限ViewModel已清理")
    }
}
