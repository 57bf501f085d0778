/*
 * Exposes location state and commands to the UI as a view model that inherits permission handling
 * from PermissionViewModel. Every exposed StateFlow is read from a single LocationStateHolder, and
 * each start, stop, retry, config or settings call is delegated to that holder after a local
 * permission check. Permissions are checked through the inherited isPermissionGranted. When fine,
 * coarse or (optionally) background location is missing, the holder is told which permissions were
 * denied instead of being asked to locate. Config changes read the holder's current config, copy
 * it with one field changed and write it back, so they must not race each other.
 */
package com.evdanex.roadtravel.basiclibrary.location.viewmodel

import android.Manifest
import android.app.Application
import android.os.Build
import androidx.lifecycle.viewModelScope
import com.evdanex.roadtravel.basiclibrary.location.config.LocationConfig
import com.evdanex.roadtravel.basiclibrary.location.config.LocationMode
import com.evdanex.roadtravel.basiclibrary.location.model.LocationData
import com.evdanex.roadtravel.basiclibrary.location.model.LocationError
import com.evdanex.roadtravel.basiclibrary.location.model.LocationState
import com.evdanex.roadtravel.basiclibrary.location.service.LocationManager
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionRequest
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionRequestConfig
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionResult
import com.evdanex.roadtravel.basiclibrary.permission.viewmodel.PermissionViewModel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * 定位功能ViewModel
 * 继承PermissionViewModel，集成定位功能
 * 提供统一的API接口供Compose界面使用
 */
class LocationViewModel(
    application: Application,
) : PermissionViewModel(application) {

    companion object {
        private const val TAG = "LocationViewModel"
    }

    /**
     * The manager comes from getInstance, and the same instance is handed to the holder, so the
     * holder drives location through it.
     */
    private val locationManager: LocationManager = LocationManager.getInstance(application)
    /**
     * All public flows below read from this holder, so it must exist before they are initialised;
     * property order matters here.
     */
    private val locationStateHolder = LocationStateHolder(application, locationManager)

    // 暴露给UI的状态
    val locationState: StateFlow<LocationState> = locationStateHolder.locationState
    val locationData: StateFlow<LocationData?> = locationStateHolder.latestLocationData
    val isLocating: StateFlow<Boolean> = locationStateHolder.isLocating
    val locationError: StateFlow<LocationError?> = locationStateHolder.locationError

    // 组合状态
    val hasValidLocation: StateFlow<Boolean> = locationStateHolder.hasValidLocation
    /**
     * combineLocationData() is called once at construction, so every collector shares this one
     * combined flow.
     */
    val combinedLocationData: StateFlow<LocationDataCombined> = locationStateHolder.combineLocationData()

    // 是否已初始化
    private var _isInitialized = false
    val isInitialized: Boolean get() = _isInitialized

    /**
     * 初始化定位服务
     */
    fun initializeLocationService(config: LocationConfig = LocationConfig.default()) {
        // A second call, even one with a different config, returns here without touching the
        // holder.
        if (_isInitialized) {
            LogManager.d("LocationViewModel 定位服务已初始化，跳过")
            return
        }

        LogManager.d("LocationViewModel 初始化定位服务")
        // Initialisation runs asynchronously; a failure is only logged, and the caller gets no
        // result back.
        viewModelScope.launch {
            val result = locationStateHolder.initialize(config)
            if (result.isFailure) {
                LogManager.e("LocationViewModel 定位服务初始化失败", result.exceptionOrNull())
            }
        }
        // Runs right after launch rather than inside the coroutine, so isInitialized reads true
        // even while initialisation is still running or after it has failed.
        _isInitialized = true
    }

    /**
     * 请求位置权限并开始定位
     * @deprecated 请使用 EnhancedLocationPermissionRequester 组件来正确处理权限申请和拒绝对话框
     */
    @Deprecated(
        "请使用 EnhancedLocationPermissionRequester 组件来正确处理权限申请和拒绝对话框",
        ReplaceWith("EnhancedLocationPermissionRequester")
    )
    /**
     * Builds the permission list, requests it through the inherited permission flow and starts
     * continuous location only on Granted; every other outcome reports a denial to the holder.
     */
    fun requestLocationAndStart(config: LocationConfig? = null, includeBackgroundLocation: Boolean = false) {
        LogManager.w("LocationViewModel 使用已弃用的 requestLocationAndStart 方法，建议使用 EnhancedLocationPermissionRequester 组件")
        viewModelScope.launch {
            try {
                // 使用PermissionViewModel的方式申请权限
                val permissions = buildLocationPermissionsList(includeBackgroundLocation)
                LogManager.d("LocationViewModel 申请权限列表: $permissions")

                // Suspends until the permission flow produces a result, so the when below only
                // runs after the user has answered.
                val result = requestLocationPermissionsEnhanced(permissions, includeBackgroundLocation)

                when (result) {
                    is PermissionResult.Granted -> {
                        LogManager.d("LocationViewModel 位置权限已授予，开始定位")
                        startLocation(config)
                    }

                    is PermissionResult.Denied -> {
                        LogManager.w("LocationViewModel 位置权限被拒绝: ${result.deniedPermissions}")
                        LogManager.w("LocationViewModel 💡 提示：使用 EnhancedLocationPermissionRequester 组件可以显示拒绝提示对话框")
                        LogManager.w("LocationViewModel 📖 参考文档：README_PermissionFix.md")
                        // On Denied only the permissions actually refused are reported. Error and
                        // other results report the full requested list, and an exception reports
                        // an empty list.
                        locationStateHolder.handlePermissionDenied(result.deniedPermissions)
                    }

                    is PermissionResult.Error -> {
                        LogManager.e("LocationViewModel 位置权限申请出错: ${result.error.message}")
                        locationStateHolder.handlePermissionDenied(permissions)
                    }

                    else -> {
                        LogManager.w("LocationViewModel 位置权限申请失败: $result")
                        locationStateHolder.handlePermissionDenied(permissions)
                    }
                }
            } catch (e: Exception) {
                LogManager.e("LocationViewModel 位置权限申请异常", e)
                locationStateHolder.handlePermissionDenied(emptyList())
            }
        }
    }

    /**
     * 开始持续定位
     */
    fun startLocation(config: LocationConfig? = null) {
        LogManager.d("LocationViewModel 开始定位")

        // 检查权限
        if (!hasBasicLocationPermissions()) {
            LogManager.w("LocationViewModel 缺少位置权限")
            val basicPermissions = listOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            // The holder is always told that both basic permissions are missing, even if only one
            // of them is denied.
            locationStateHolder.handlePermissionDenied(basicPermissions)
            return
        }

        locationStateHolder.startLocation(config)
    }

    /**
     * 停止定位
     */
    fun stopLocation() {
        LogManager.d("LocationViewModel 停止定位")
        locationStateHolder.stopLocation()
    }

    /**
     * 检查位置权限状态（用于UI显示）
     * @param includeBackgroundLocation 是否包含后台位置权限
     * @return 权限状态结果
     */
    fun checkLocationPermissionStatusForUI(includeBackgroundLocation: Boolean = false): LocationPermissionUIStatus {
        // For example, on API 29+ with includeBackgroundLocation true, fine granted, and coarse
        // and background denied: hasBasicPermissions is true, hasBackgroundPermission is false,
        // allPermissionsGranted is false and shouldUseEnhancedRequester is true.
        val permissions = buildLocationPermissionsList(includeBackgroundLocation)

        val grantedPermissions = mutableListOf<String>()
        val deniedPermissions = mutableListOf<String>()

        permissions.forEach { permission ->
            if (isPermissionGranted(permission)) {
                grantedPermissions.add(permission)
            } else {
                deniedPermissions.add(permission)
            }
        }

        val hasBasicPermissions = grantedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION) ||
                grantedPermissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)

        // Below API 29 the list never contains the background permission, so this branch is
        // skipped and background access counts as granted.
        val hasBackgroundPermission = if (includeBackgroundLocation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            grantedPermissions.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else {
            true // 不需要后台权限时，认为权限充足
        }

        return LocationPermissionUIStatus(
            hasBasicPermissions = hasBasicPermissions,
            hasBackgroundPermission = hasBackgroundPermission,
            grantedPermissions = grantedPermissions,
            deniedPermissions = deniedPermissions,
            allPermissionsGranted = deniedPermissions.isEmpty(),
            shouldUseEnhancedRequester = deniedPermissions.isNotEmpty(),
            migrationMessage = if (deniedPermissions.isNotEmpty()) {
                "检测到权限被拒绝，建议使用 EnhancedLocationPermissionRequester 组件来正确处理权限申请"
            } else null
        )
    }

    /**
     * 执行单次定位
     */
    fun getSingleLocation(
        config: LocationConfig = LocationConfig.singleHighAccuracy(),
        includeBackgroundLocation: Boolean = false,
        callback: ((Result<LocationData>) -> Unit)? = null
    ) {
        LogManager.d("LocationViewModel 执行单次定位")
        // Permissions are checked but never requested here; the caller must already hold them.
        viewModelScope.launch {
            try {
                // 检查权限，不再直接申请
                val requiredPermissions = buildLocationPermissionsList(includeBackgroundLocation)
                // Fine or coarse gives basic access, as for startLocation; background, when
                // requested, must be granted too.
                val background = Manifest.permission.ACCESS_BACKGROUND_LOCATION
                val hasAllRequiredPermissions = hasBasicLocationPermissions() &&
                    (background !in requiredPermissions || isPermissionGranted(background))

                if (!hasAllRequiredPermissions) {
                    LogManager.w("LocationViewModel 缺少位置权限，请先使用 EnhancedLocationPermissionRequester 组件申请权限")
                    // Only the ungranted permissions are reported. With fine granted but
                    // background missing, the list holds coarse (if denied) and background.
                    locationStateHolder.handlePermissionDenied(
                        requiredPermissions.filter { !isPermissionGranted(it) }
                    )
                    // The callback still receives a failure, so callers waiting on it are not left
                    // hanging.
                    callback?.invoke(Result.failure(Exception("缺少位置权限，请先申请权限")))
                    return@launch
                }

                // 权限已授予，执行单次定位
                LogManager.d("LocationViewModel 权限已授予，执行单次定位")
                // The holder's Result is passed through unchanged; exceptions it throws are caught
                // below and also become a failure.
                val result = locationStateHolder.getSingleLocation(config)
                callback?.invoke(result)
            } catch (e: Exception) {
                LogManager.e("LocationViewModel 单次定位异常", e)
                callback?.invoke(Result.failure(e))
            }
        }
    }

    /**
     * 重试定位
     */
    fun retryLocation() {
        LogManager.d("LocationViewModel 重试定位")

        // 检查是否需要权限
        if (locationState.value.needsPermission) {
            LogManager.w("LocationViewModel 需要权限，请使用 EnhancedLocationPermissionRequester 组件申请权限")
            // 触发权限拒绝处理
            locationStateHolder.handlePermissionDenied(
                listOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
            return
        }

        // Retry is delegated to the holder, which decides how to resume using its current config.
        locationStateHolder.retryLocation()
    }

    /**
     * 获取最后一次已知位置
     */
    fun getLastKnownLocation(): LocationData? {
        return locationStateHolder.getLastKnownLocation()
    }

    /**
     * 设置定位配置
     */
    fun setLocationConfig(config: LocationConfig) {
        locationStateHolder.setLocationConfig(config)
    }

    /**
     * 获取当前定位配置
     */
    fun getCurrentConfig(): LocationConfig {
        return locationStateHolder.getCurrentConfig()
    }

    /**
     * 检查定位服务可用性
     */
    fun isLocationServiceAvailable(): Boolean {
        return locationStateHolder.isLocationServiceAvailable()
    }

    /**
     * 清除定位状态
     */
    fun clearLocationState() {
        locationStateHolder.clearLocationState()
    }

    /**
     * 处理GPS设置
     */
    fun handleGPSSettings() {
        LogManager.d("LocationViewModel 引导用户开启GPS")
        locationStateHolder.handleGPSDisabled()
    }

    /**
     * 处理网络设置
     */
    fun handleNetworkSettings() {
        LogManager.d("LocationViewModel 引导用户检查网络")
        locationStateHolder.handleNetworkUnavailable()
    }

    /**
     * 切换定位模式
     */
    fun switchLocationMode(mode: LocationMode) {
        LogManager.d("LocationViewModel 切换定位模式: ${mode.description}")
        // The config is read, copied with only locationMode changed and written back, keeping the
        // interval and other fields.
        val currentConfig = getCurrentConfig()
        val newConfig = currentConfig.copy(locationMode = mode)
        setLocationConfig(newConfig)

        // 如果正在定位，重启定位
        if (isLocating.value) {
            stopLocation()
            startLocation(newConfig)
        }
    }

    /**
     * 设置定位间隔
     */
    fun setLocationInterval(intervalMillis: Long) {
        LogManager.d("LocationViewModel 设置定位间隔: ${intervalMillis}ms")
        val currentConfig = getCurrentConfig()
        // Only the stored config changes; an active session is not restarted here, unlike
        // switchLocationMode.
        val newConfig = currentConfig.copy(interval = intervalMillis)
        setLocationConfig(newConfig)
    }

    // 私有方法

    /**
     * 检查是否有基本的位置权限
     */
    private fun hasBasicLocationPermissions(): Boolean {
        val basicPermissions = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )

        // True when at least one of the two is granted, despite the variable's name.
        val allGranted = basicPermissions.any { isPermissionGranted(it) }

        // 添加详细日志，帮助调试权限问题
        LogManager.d("LocationViewModel 基本位置权限检查结果: $allGranted")
        // These per-permission queries only feed the log; the return value comes from
        // the check above.
        basicPermissions.forEach { permission ->
            val granted = isPermissionGranted(permission)
            LogManager.d("LocationViewModel 权限 $permission: $granted")
        }

        return allGranted
    }

    /**
     * 构建位置权限列表
     */
    private fun buildLocationPermissionsList(includeBackground: Boolean): List<String> {
        // Order is fine, then coarse, then background; callers that filter or report denials keep
        // this order.
        val permissions = buildList {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.ACCESS_COARSE_LOCATION)

            // 根据参数添加后台位置权限
            if (includeBackground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            }
        }
        return permissions
    }

    /**
     * 请求位置权限（增强版本）
     */
    private suspend fun requestLocationPermissionsEnhanced(
        permissions: List<String>,
        includeBackground: Boolean
    ): PermissionResult {
        // 构建位置权限请求配置
        val config = createLocationPermissionConfig(includeBackground)

        // 创建权限请求
        val request = PermissionRequest(
            permissions = permissions,
            config = config,
            requestId = "location_enhanced_request"
        )

        LogManager.d("LocationViewModel 发起增强权限请求: ${request.requestId}")
        // Goes through the inherited stateHolder, whose request flow applies the config's
        // rationale, settings and denial dialogs.
        return stateHolder.requestPermissions(request)
    }

    /**
     * 创建位置权限配置
     */
    private fun createLocationPermissionConfig(includeBackground: Boolean): PermissionRequestConfig {
        // Only the rationale text depends on background access; the titles and other messages are
        // the same either way.
        val rationaleMessage = if (includeBackground) {
            "需要位置权限来提供精确的导航和定位服务，包括后台位置更新，帮助您获得更好的使用体验。"
        } else {
            "需要位置权限来提供精确的导航和定位服务，帮助您找到最佳路线和附近的景点。"
        }

        return PermissionRequestConfig(
            rationaleTitle = "位置权限申请",
            rationaleMessage = rationaleMessage,
            showRationaleDialog = true,
            settingsTitle = "开启位置权限",
            settingsMessage = "请在设置中开启位置权限，以便应用为您提供精确的导航和定位服务。",
            showSettingsDialog = true,
            enableDenialHistory = true,
            showDenialDialog = true,
            // 权限被永久拒绝后的提示信息
            denialDialogTitle = "位置权限申请",
            denialDialogMessage = "您已经拒绝了位置权限，如需使用导航和定位功能需要您同意此权限",
            denialThreshold = 1
        )
    }

    /**
     * 检查位置权限状态（包括后台位置权限）
     */
    fun checkLocationPermissionStatus(includeBackgroundLocation: Boolean = false): LocationPermissionStatus {
        // Computed the same way as checkLocationPermissionStatusForUI, but without the migration
        // fields.
        val permissions = buildLocationPermissionsList(includeBackgroundLocation)

        val grantedPermissions = mutableListOf<String>()
        val deniedPermissions = mutableListOf<String>()

        permissions.forEach { permission ->
            if (isPermissionGranted(permission)) {
                grantedPermissions.add(permission)
            } else {
                deniedPermissions.add(permission)
            }
        }

        val hasBasicPermissions = grantedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION) ||
                grantedPermissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)

        // On a device below API 29, asking for background access still yields true, because
        // background is then never in the list.
        val hasBackgroundPermission = if (includeBackgroundLocation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            grantedPermissions.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else {
            true // 不需要后台权限时，认为权限充足
        }

        return LocationPermissionStatus(
            hasBasicPermissions = hasBasicPermissions,
            hasBackgroundPermission = hasBackgroundPermission,
            grantedPermissions = grantedPermissions,
            deniedPermissions = deniedPermissions,
            allPermissionsGranted = deniedPermissions.isEmpty()
        )
    }

    /**
     * 强制重新申请位置权限
     */
    fun forceRequestLocationPermissions(
        includeBackgroundLocation: Boolean = false,
        callback: ((PermissionResult) -> Unit)? = null
    ) {
        LogManager.d("LocationViewModel 强制重新申请位置权限")

        viewModelScope.launch {
            try {
                val permissions = buildLocationPermissionsList(includeBackgroundLocation)

                // 基于位置权限配置，永久拒绝时也不跳过申请
                val config = createLocationPermissionConfig(includeBackgroundLocation).copy(
                    enableDenialHistory = false
                )

                val request = PermissionRequest(
                    permissions = permissions,
                    config = config,
                    requestId = "location_force_request"
                )

                // Calls permissionManager directly rather than the stateHolder used by
                // requestLocationPermissionsEnhanced.
                val result = permissionManager.requestPermissions(request)
                // The callback fires before the when below, so it runs ahead of any denial
                // handling in the holder.
                callback?.invoke(result)

                when (result) {
                    is PermissionResult.Granted -> {
                        // A grant is only logged; location is not started, so the caller must call
                        // startLocation or getSingleLocation.
                        LogManager.d("LocationViewModel 强制权限申请成功")
                    }

                    is PermissionResult.Denied -> {
                        LogManager.w("LocationViewModel 强制权限申请被拒绝: ${result.deniedPermissions}")
                        locationStateHolder.handlePermissionDenied(result.deniedPermissions)
                    }

                    else -> {
                        // Error and other outcomes are only logged; unlike the deprecated path,
                        // the holder is not notified.
                        LogManager.w("LocationViewModel 强制权限申请失败: $result")
                    }
                }
            } catch (e: Exception) {
                LogManager.e("LocationViewModel 强制权限申请异常", e)
                // An exception is wrapped as an Error with an empty permission list, and the
                // holder is not notified.
                callback?.invoke(PermissionResult.Error(emptyList(), "", e))
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        LogManager.d("LocationViewModel LocationViewModel已清理")
        // Stops any running location when the view model is destroyed, so updates do not outlive
        // it.
        stopLocation()
    }
}
