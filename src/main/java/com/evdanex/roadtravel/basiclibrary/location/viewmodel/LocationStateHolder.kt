/*
 * Wraps a LocationManager and exposes its location state StateFlow, plus derived StateFlows that
 * each map every LocationState to one of its fields. Those derived flows are shared in
 * GlobalScope: they start with their first subscriber and keep running for 5 seconds after the
 * last one leaves. Commands are forwarded to the manager unchanged, some after a debug log line.
 * The observe helpers collect a flow inside a lifecycle owner's scope and hand each value to a
 * callback.
 */
package com.evdanex.roadtravel.basiclibrary.location.viewmodel

import android.content.Context
import androidx.lifecycle.lifecycleScope
import com.evdanex.roadtravel.basiclibrary.location.config.LocationConfig
import com.evdanex.roadtravel.basiclibrary.location.model.LocationData
import com.evdanex.roadtravel.basiclibrary.location.model.LocationError
import com.evdanex.roadtravel.basiclibrary.location.model.LocationState
import com.evdanex.roadtravel.basiclibrary.location.service.LocationManager
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 定位状态持有者
 * 
 * 职责：统一管理定位状态
 */
class LocationStateHolder(
    private val context: Context,
    private val locationManager: LocationManager
) {
    
    companion object {
        private const val TAG = "LocationStateHolder %s"
    }
    
    // 定位状态（委托给 LocationManager）
    val locationState: StateFlow<LocationState> = locationManager.locationState
    
    // 定位数据（从定位状态映射）
    val latestLocationData: StateFlow<LocationData?> = locationState.map { it.locationData }
        .stateIn(GlobalScope, SharingStarted.WhileSubscribed(5000), null)
    
    // 是否正在定位（从定位状态映射）
    val isLocating: StateFlow<Boolean> = locationState.map { it.isLocating }
        .stateIn(GlobalScope, SharingStarted.WhileSubscribed(5000), false)
    
    // 定位错误（从定位状态映射）
    val locationError: StateFlow<LocationError?> = locationState.map { it.error }
        .stateIn(GlobalScope, SharingStarted.WhileSubscribed(5000), null)
    
    // 定位有效性（从定位状态映射）
    val hasValidLocation: StateFlow<Boolean> = locationState.map { it.hasValidLocation }
        .stateIn(GlobalScope, SharingStarted.WhileSubscribed(5000), false)
    
    /**
     * 初始化定位
     */
    fun initialize(config: LocationConfig = LocationConfig.default()): Result<Unit> {
        LogManager.d(TAG, "初始化定位状态持有者")
        // The manager's Result is returned unchanged. The default LocationConfig.default() is
        // built anew on each call that passes no argument.
        return locationManager.initialize(config)
    }
    
    /**
     * 开始定位
     */
    fun startLocation(config: LocationConfig? = null) {
        LogManager.d(TAG, "开始定位")
        // A null config is forwarded as is, not replaced with a default here, unlike in initialize
        // and getSingleLocation.
        locationManager.startLocation(config)
    }
    
    /**
     * 停止定位
     */
    fun stopLocation() {
        LogManager.d(TAG, "停止定位")
        locationManager.stopLocation()
    }
    
    /**
     * 单次定位
     */
    suspend fun getSingleLocation(config: LocationConfig = LocationConfig.singleHighAccuracy()): Result<LocationData> {
        LogManager.d(TAG, "执行单次定位")
        // Suspends until the manager produces a Result. Failures come back inside the Result
        // rather than as a thrown exception from this layer.
        return locationManager.getSingleLocation(config)
    }
    
    /**
     * 重试定位
     */
    fun retryLocation() {
        LogManager.d(TAG, "重试定位")
        locationManager.retryLocation()
    }
    
    /**
     * 获取最后已知位置
     */
    fun getLastKnownLocation(): LocationData? {
        return locationManager.getLastKnownLocation()
    }
    
    /**
     * 设置定位配置
     */
    fun setLocationConfig(config: LocationConfig) {
        locationManager.setLocationConfig(config)
    }
    
    /**
     * 获取当前配置
     */
    fun getCurrentConfig(): LocationConfig {
        return locationManager.currentConfig
    }
    
    /**
     * 检查定位服务是否可用
     */
    fun isLocationServiceAvailable(): Boolean {
        return locationManager.isLocationServiceAvailable()
    }
    
    /**
     * 清除定位状态
     */
    fun clearLocationState() {
        locationManager.clearLocationState()
    }
    
    /**
     * 处理权限拒绝
     */
    fun handlePermissionDenied(deniedPermissions: List<String>) {
        locationManager.handlePermissionDenied(deniedPermissions)
    }
    
    /**
     * 处理GPS禁用
     */
    fun handleGPSDisabled() {
        locationManager.handleGPSDisabled()
    }
    
    /**
     * 处理网络不可用
     */
    fun handleNetworkUnavailable() {
        locationManager.handleNetworkUnavailable()
    }
    
    /**
     * 观察定位状态变化
     */
    fun observeLocationState(
        lifecycleOwner: androidx.lifecycle.LifecycleOwner,
        onStateChanged: (LocationState) -> Unit
    ) {
        // The coroutine is cancelled when the owner's lifecycle is destroyed. Each call launches a
        // new collector, so calling this twice delivers every state to two callbacks. As a
        // StateFlow collector, it receives the current state at once, and it skips a new value
        // only when that value equals the previous one.
        lifecycleOwner.lifecycleScope.launch {
            locationState.collect { state ->
                onStateChanged(state)
            }
        }
    }
    
    /**
     * 观察定位数据变化
     */
    fun observeLocationData(
        lifecycleOwner: androidx.lifecycle.LifecycleOwner,
        onLocationChanged: (LocationData?) -> Unit
    ) {
        lifecycleOwner.lifecycleScope.launch {
            // Subscribing starts the shared mapping if nothing else was subscribed. Until the
            // mapping emits, the callback may first see the initial null.
            latestLocationData.collect { locationData ->
                onLocationChanged(locationData)
            }
        }
    }
    
    /**
     * 观察定位错误
     */
    fun observeLocationError(
        lifecycleOwner: androidx.lifecycle.LifecycleOwner,
        onError: (LocationError?) -> Unit
    ) {
        lifecycleOwner.lifecycleScope.launch {
            // A null error here means the current state carries no error. It does not mean the
            // previous error was handled.
            locationError.collect { error ->
                onError(error)
            }
        }
    }
    
    /**
     * 组合定位数据流（用于复杂场景）
     */
    fun combineLocationData(): StateFlow<LocationDataCombined> {
        // Each call builds a new StateFlow in GlobalScope with its own upstream collection. Until
        // the first mapped state arrives, readers see the default LocationDataCombined(). For
        // example, a state with isLocating true and error null becomes a combined value that
        // carries the same state object and those two fields.
        return locationState.map { state ->
            LocationDataCombined(
                state = state,
                locationData = state.locationData,
                isLocating = state.isLocating,
                error = state.error,
                hasValidLocation = state.hasValidLocation
            )
        }.stateIn(
            scope = GlobalScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = LocationDataCombined()
        )
    }
}
