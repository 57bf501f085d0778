/*
 * Provides one app-wide entry point for location: it wraps an AMapLocationService and publishes
 * every change as a LocationState through a StateFlow. Callers obtain the singleton through
 * getInstance and must call initialize first; until then startLocation only records a failed state
 * and getSingleLocation returns a failure. Continuous updates are collected in a single coroutine
 * job held in locationJob, which startLocation replaces and stopLocation cancels. When the manager
 * is registered as a lifecycle observer, onDestroy stops location, destroys the service and clears
 * the initialized flag.
 */
package com.evdanex.roadtravel.basiclibrary.location.service

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.evdanex.roadtravel.basiclibrary.location.config.LocationConfig
import com.evdanex.roadtravel.basiclibrary.location.model.LocationData
import com.evdanex.roadtravel.basiclibrary.location.model.LocationError
import com.evdanex.roadtravel.basiclibrary.location.model.LocationState
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 定位管理器
 * 应用级别的定位服务统一入口，封装定位逻辑和状态管理
 */
class LocationManager private constructor(context: Context) : DefaultLifecycleObserver {

    /**
     * The singleton keeps only the application context, so it never holds on to an Activity that
     * may outlive its screen.
     */
    private val applicationContext: Context = context.applicationContext
    /**
     * SupervisorJob keeps the scope usable after a child fails, and the Main dispatcher makes
     * every state write from the collection job happen on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // 定位服务实例
    private val aMapLocationService = AMapLocationService(applicationContext)

    // 定位状态管理
    private val _locationState = MutableStateFlow(LocationState.initial())
    val locationState: StateFlow<LocationState> = _locationState.asStateFlow()

    // 当前配置
    var currentConfig: LocationConfig = LocationConfig.default()
        /**
         * The config is changed only by initialize, startLocation and setLocationConfig.
         */
        private set

    // 是否已初始化
    private var isInitialized = false

    // 当前定位结果收集任务
    private var locationJob: Job? = null

    /**
     * 初始化定位管理器
     * @param config 定位配置
     * @return 初始化结果
     */
    fun initialize(config: LocationConfig = LocationConfig.default()): Result<Unit> {
        return try {
            // A repeat call returns success and ignores the new config, so later config changes
            // must go through setLocationConfig or startLocation.
            if (isInitialized) {
                LogManager.d(TAG, "定位管理器已初始化")
                return Result.success(Unit)
            }

            LogManager.d(TAG, "初始化定位管理器")
            // State passes through initializing and returns to initial on success, so observers
            // can show progress during setup.
            _locationState.value = LocationState.initializing()

            // 初始化定位服务
            val result = aMapLocationService.initialize(config)
            
            if (result.isSuccess) {
                currentConfig = config
                isInitialized = true
                _locationState.value = LocationState.initial()
                LogManager.d(TAG, "定位管理器初始化成功")
                Result.success(Unit)
            } else {
                // The cause is stored as an unknown error, but the service's original failed
                // Result is returned so the caller still sees its exception.
                val error = LocationError.unknown(result.exceptionOrNull())
                _locationState.value = _locationState.value.toFailed(error)
                result
            }
            
        } catch (e: Exception) {
            LogManager.e(TAG, "定位管理器初始化失败", e)
            val error = LocationError.unknown(e)
            _locationState.value = _locationState.value.toFailed(error)
            Result.failure(e)
        }
    }

    /**
     * 开始定位
     * @param config 定位配置，为null时沿用当前配置
     */
    fun startLocation(config: LocationConfig? = null) {
        // No exception is thrown here; the caller learns of the problem only through the failed
        // state.
        if (!isInitialized) {
            LogManager.w(TAG, "定位管理器未初始化")
            val error = LocationError.serviceUnavailable()
            _locationState.value = _locationState.value.toFailed(error)
            return
        }

        // isLocating is also set by getSingleLocation, so a continuous start is refused while a
        // single fix is running.
        if (_locationState.value.isLocating) {
            LogManager.w(TAG, "定位已在进行中")
            return
        }

        LogManager.d(TAG, "开始定位")

        // A null config leaves both currentConfig and the service's settings unchanged.
        if (config != null) {
            currentConfig = config
            aMapLocationService.setLocationConfig(config)
        }

        // 更新状态为定位中
        _locationState.value = _locationState.value.toLocating()

        // 开始定位并处理结果
        locationJob?.cancel()
        // A failed Result only moves the state to failed and collection continues, so a later
        // successful emission sets success again.
        locationJob = scope.launch {
            try {
                aMapLocationService.startLocation().collect { result ->
                    result.fold(
                        onSuccess = { locationData ->
                            _locationState.value = _locationState.value.toSuccess(locationData)
                        },
                        onFailure = { exception ->
                            val error = LocationError.unknown(exception)
                            _locationState.value = _locationState.value.toFailed(error)
                        }
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cancel from stopLocation or a restart ends
                // the job quietly instead of being recorded as a failure.
                throw e
            } catch (e: Exception) {
                LogManager.e(TAG, "定位过程中发生错误", e)
                val error = LocationError.unknown(e)
                _locationState.value = _locationState.value.toFailed(error)
            }
        }
    }

    /**
     * 停止定位
     */
    fun stopLocation() {
        LogManager.d(TAG, "停止定位")
        // The job is cancelled before the service stops, so no further emission can overwrite the
        // stopped state set below.
        locationJob?.cancel()
        locationJob = null
        aMapLocationService.stopLocation()
        _locationState.value = _locationState.value.toStopped()
    }

    /**
     * 获取单次定位
     * @param config 单次定位配置，默认使用高精度单次定位配置
     * @return 定位结果
     */
    suspend fun getSingleLocation(
        config: LocationConfig = LocationConfig.singleHighAccuracy()
    ): Result<LocationData> {
        // Unlike startLocation, this path leaves the state untouched and reports the problem only
        // through the returned Result.
        if (!isInitialized) {
            val error = LocationError.serviceUnavailable()
            return Result.failure(Exception(error.message))
        }

        LogManager.d(TAG, "执行单次定位")
        return try {
            // The given config applies to this call only; currentConfig is not changed, and the
            // isLocating guard is not checked here.
            _locationState.value = _locationState.value.toLocating()
            val result = aMapLocationService.getSingleLocation(config)
            
            result.fold(
                onSuccess = { locationData ->
                    _locationState.value = _locationState.value.toSuccess(locationData)
                },
                onFailure = { exception ->
                    val error = LocationError.unknown(exception)
                    _locationState.value = _locationState.value.toFailed(error)
                }
            )
            
            // The same Result produced by the service is returned after the state has been updated
            // from it.
            result
        } catch (e: Exception) {
            LogManager.e(TAG, "单次定位失败", e)
            val error = LocationError.unknown(e)
            _locationState.value = _locationState.value.toFailed(error)
            Result.failure(e)
        }
    }

    /**
     * 获取最后已知位置
     */
    fun getLastKnownLocation(): LocationData? {
        return aMapLocationService.getLastKnownLocation()
    }

    /**
     * 获取当前定位状态
     */
    fun getCurrentLocationState(): LocationState {
        return _locationState.value
    }

    /**
     * 检查定位服务是否可用
     */
    fun isLocationServiceAvailable(): Boolean {
        // Returns false before initialize, even if the underlying service reports that it is
        // available.
        return isInitialized && aMapLocationService.isLocationServiceAvailable()
    }

    /**
     * 检查是否正在定位
     */
    fun isLocating(): Boolean {
        return _locationState.value.isLocating
    }

    /**
     * 设置定位配置
     */
    fun setLocationConfig(config: LocationConfig) {
        // A config stored before initialize is later replaced by the config that initialize is
        // given.
        currentConfig = config
        if (isInitialized) {
            aMapLocationService.setLocationConfig(config)
        }
    }

    /**
     * 重试定位
     * 当前错误可重试时重新开始定位
     */
    fun retryLocation() {
        LogManager.d(TAG, "重试定位")
        val currentState = _locationState.value
        val error = currentState.error
        
        // A null error counts as not retryable. startLocation() with no argument reuses
        // currentConfig and still refuses to start while isLocating is true.
        if (error?.isRetryable() == true) {
            startLocation()
        } else {
            LogManager.w(TAG, "当前错误不支持重试")
        }
    }

    /**
     * 清除定位状态
     * 重置到初始状态
     */
    fun clearLocationState() {
        // This does not cancel a running job, so the next emission replaces the initial state.
        _locationState.value = LocationState.initial()
    }

    /**
     * 处理权限被拒绝
     */
    fun handlePermissionDenied(deniedPermissions: List<String>) {
        LogManager.w(TAG, "位置权限被拒绝: $deniedPermissions")
        LocationError.permissionDenied(deniedPermissions)
        // The state moves to permission denied without stopping any collection already running.
        _locationState.value = _locationState.value.toPermissionDenied()
    }

    /**
     * 处理GPS未开启
     */
    fun handleGPSDisabled() {
        LogManager.w(TAG, "GPS未开启")
        _locationState.value = _locationState.value.toGPSDisabled()
    }

    /**
     * 处理网络不可用
     */
    fun handleNetworkUnavailable() {
        LogManager.w(TAG, "网络不可用")
        _locationState.value = _locationState.value.toNetworkUnavailable()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // The interface is named explicitly in the super call, which selects
        // DefaultLifecycleObserver's default implementation.
        super<DefaultLifecycleObserver>.onDestroy(owner)
        LogManager.d(TAG, "定位管理器销毁")
        // Exceptions are logged and swallowed. isInitialized is cleared only if both steps
        // succeed, which allows initialize to run again on the same instance.
        try {
            stopLocation()
            aMapLocationService.destroy()
            isInitialized = false
        } catch (e: Exception) {
            LogManager.e(TAG, "销毁定位管理器时发生错误", e)
        }
    }

    /**
     * This and the remaining lifecycle overrides only forward to the default implementations.
     */
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
    }

    companion object {
        private const val TAG = "LocationManager %s"

        @Volatile
        private var INSTANCE: LocationManager? = null

        /**
         * 获取LocationManager单例实例
         */
        fun getInstance(context: Context): LocationManager {
            // The @Volatile field and the second null check inside synchronized give
            // double-checked locking. The first caller's context is used, and contexts passed in
            // later calls are ignored.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: LocationManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }
}
