/*
 * Compose helpers that get a LocationViewModel from the current ViewModelStoreOwner, start its
 * location service and expose its flows to UI code. rememberLocationRequesterState builds the
 * holder, and collectLocationState turns the view model's flows into one LocationStateData
 * snapshot. The requester composables build on these two helpers. They may start location in an
 * effect that runs once, stop it on dispose only if they started it, and pass state, data or error
 * changes to callbacks through effects keyed on the changed value. Call sites under the same store
 * owner get the same view model, so they share location state.
 */
package com.evdanex.roadtravel.basiclibrary.location.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evdanex.roadtravel.basiclibrary.location.config.LocationConfig
import com.evdanex.roadtravel.basiclibrary.location.model.LocationData
import com.evdanex.roadtravel.basiclibrary.location.model.LocationError
import com.evdanex.roadtravel.basiclibrary.location.model.LocationState
import com.evdanex.roadtravel.basiclibrary.location.model.LocationStatus
import com.evdanex.roadtravel.basiclibrary.location.viewmodel.LocationViewModel
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import kotlinx.coroutines.launch

/**
 * 定位请求Compose扩展
 * 提供便捷的Compose定位请求功能
 */

/**
 * 创建定位请求状态管理器
 */
@Composable
fun rememberLocationRequesterState(): LocationRequesterState {
    val context = LocalContext.current
    val activity = context as ComponentActivity
    
    // 使用正确的ViewModelStoreOwner
    val viewModelStoreOwner = LocalViewModelStoreOwner.current
        ?: throw IllegalStateException("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
    
    // 使用viewModel API创建ViewModel
    val locationViewModel = viewModel<LocationViewModel>(
        viewModelStoreOwner = viewModelStoreOwner,
        extras = if (viewModelStoreOwner is androidx.lifecycle.HasDefaultViewModelProviderFactory) {
            // Owners with a default factory also provide creation extras, which that factory may
            // need. Other owners get empty extras.
            viewModelStoreOwner.defaultViewModelCreationExtras
        } else {
            androidx.lifecycle.viewmodel.CreationExtras.Empty
        }
    )
    
    // 初始化定位服务
    LaunchedEffect(locationViewModel) {
        // Every composable that uses this helper runs its own copy of this effect. The shared view
        // model can therefore receive this call more than once.
        locationViewModel.initializeLocationService()
    }
    
    // remember has no key, so the holder is built once per call site and keeps the view model it
    // first received.
    return remember { LocationRequesterState(locationViewModel) }
}

/**
 * 定位状态收集函数
 * 在Compose中创建定位数据流收集
 */
@Composable
fun collectLocationState(state: LocationRequesterState): LocationStateData {
    val locationViewModel = state.locationViewModel
    // collectAsState without an initial value reads each StateFlow's current value. Every new
    // emission recomposes the caller.
    val locationState by locationViewModel.locationState.collectAsState()
    val locationData by locationViewModel.locationData.collectAsState()
    val isLocating by locationViewModel.isLocating.collectAsState()
    val locationError by locationViewModel.locationError.collectAsState()
    val hasValidLocation by locationViewModel.hasValidLocation.collectAsState()
    val combinedLocationData by locationViewModel.combinedLocationData.collectAsState()
    
    // A new snapshot is built on each recomposition, so it reflects the latest value of all six
    // flows.
    return LocationStateData(
        locationState = locationState,
        locationData = locationData,
        isLocating = isLocating,
        locationError = locationError,
        hasValidLocation = hasValidLocation,
        combinedData = combinedLocationData
    )
}

/**
 * 定位请求Composable
 * 提供定位请求的完整流程管理
 */
@Composable
fun LocationRequester(
    config: LocationConfig = LocationConfig.default(),
    autoStart: Boolean = false,
    onLocationResult: (LocationState) -> Unit = {},
    content: @Composable (LocationRequesterState) -> Unit
) {
    val requesterState = rememberLocationRequesterState()
    val locationStateData = collectLocationState(requesterState)
    
    // 自动开始定位（使用给定配置）
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so autoStart and config are read only on the first
        // composition. Later changes to either do not start or restart location.
        if (autoStart) {
            requesterState.locationViewModel.startLocation(config)
        }
    }
    // 离开组合时停止自动开始的定位
    DisposableEffect(Unit) {
        // stopLocation acts on the shared view model, so it also stops location for other call
        // sites that use the same owner.
        onDispose { if (autoStart) requesterState.locationViewModel.stopLocation() }
    }
    
    // 监听定位状态变化
    LaunchedEffect(locationStateData.locationState) {
        // This also fires for the initial state. After that it fires only when the new state is
        // not equal to the previous one.
        onLocationResult(locationStateData.locationState)
    }
    
    // 渲染内容
    content(requesterState)
}

/**
 * 单次定位请求Composable
 * 提供单次定位请求功能
 */
@Composable
fun SingleLocationRequester(
    config: LocationConfig = LocationConfig.singleHighAccuracy(),
    autoStart: Boolean = false,
    onLocationResult: (Result<LocationData>) -> Unit = {},
    content: @Composable (LocationRequesterState) -> Unit
) {
    val requesterState = rememberLocationRequesterState()
    val scope = rememberCoroutineScope()
    
    // 自动执行一次单次定位，结果交给 onLocationResult
    LaunchedEffect(Unit) {
        if (autoStart) {
            // getSingleLocation suspends until a Result is ready. Running it in the remembered
            // scope ties its lifetime to this composable staying in composition.
            scope.launch { onLocationResult(requesterState.getSingleLocation(config)) }
        }
    }
    
    content(requesterState)
}

/**
 * 持续定位请求Composable
 * 提供持续定位功能
 */
@Composable
fun ContinuousLocationRequester(
    interval: Long = 5000L,
    autoStart: Boolean = false,
    onLocationUpdate: (LocationData) -> Unit = {},
    content: @Composable (LocationRequesterState) -> Unit
) {
    val requesterState = rememberLocationRequesterState()
    val locationStateData = collectLocationState(requesterState)
    
    // 按给定间隔自动开始持续定位
    LaunchedEffect(Unit) {
        if (autoStart) {
            // The interval is read only once, so changing it after the first composition has no
            // effect.
            requesterState.locationViewModel.startLocation(LocationConfig.continuous(interval))
        }
    }
    // 离开组合时停止自动开始的持续定位
    DisposableEffect(Unit) {
        onDispose { if (autoStart) requesterState.locationViewModel.stopLocation() }
    }
    
    // 监听定位数据更新
    LaunchedEffect(locationStateData.locationData) {
        // A null value is skipped. Data already in the shared view model is delivered as soon as
        // this composable appears.
        locationStateData.locationData?.let(onLocationUpdate)
    }
    
    content(requesterState)
}

/**
 * 高精度定位请求Composable
 * 专门用于高精度定位场景
 */
@Composable
fun HighAccuracyLocationRequester(
    onLocationStateChanged: (LocationState) -> Unit = {},
    content: @Composable (LocationRequesterState) -> Unit
) {
    // Because autoStart is false, the config argument never starts location here. The
    // setLocationConfig effect runs once when the content first composes.
    LocationRequester(
        config = LocationConfig.singleHighAccuracy(),  // 使用单次高精度配置
        autoStart = false,
        onLocationResult = onLocationStateChanged,
        // 从 content 开始的定位也使用本配置
        content = { state ->
            LaunchedEffect(Unit) { state.locationViewModel.setLocationConfig(LocationConfig.singleHighAccuracy()) }
            content(state)
        }
    )
}

/**
 * 省电定位请求Composable
 * 专门用于省电定位场景
 */
@Composable
fun BatterySavingLocationRequester(
    onLocationStateChanged: (LocationState) -> Unit = {},
    content: @Composable (LocationRequesterState) -> Unit
) {
    // Same pattern as the high-accuracy wrapper, but with the battery-saving config.
    LocationRequester(
        config = LocationConfig.batterySaving(),
        autoStart = false,
        onLocationResult = onLocationStateChanged,
        // 从 content 开始的定位也使用本配置
        content = { state ->
            LaunchedEffect(Unit) { state.locationViewModel.setLocationConfig(LocationConfig.batterySaving()) }
            content(state)
        }
    )
}

/**
 * 定位服务检查Composable
 * 检查定位服务是否可用
 */
@Composable
fun LocationServiceChecker(
    onPermissionDenied: () -> Unit = {},
    onGPSDisabled: () -> Unit = {},
    onNetworkUnavailable: () -> Unit = {},
    onServiceReady: () -> Unit = {},
    content: @Composable () -> Unit
) {
    val requesterState = rememberLocationRequesterState()
    val locationStateData = collectLocationState(requesterState)
    
    // 监听定位状态变化
    LaunchedEffect(locationStateData.locationState) {
        // The branches are checked in order, and only the first match runs. For example, if both
        // needsPermission and needsGPS are true, only onPermissionDenied is called. A state that
        // matches no branch and is not SUCCESS triggers no callback.
        when {
            locationStateData.locationState.needsPermission -> {
                LogManager.d("LocationServiceChecker", "需要位置权限")
                onPermissionDenied()
            }
            locationStateData.locationState.needsGPS -> {
                LogManager.d("LocationServiceChecker", "需要开启GPS")
                onGPSDisabled()
            }
            locationStateData.locationState.needsNetwork -> {
                LogManager.d("LocationServiceChecker", "需要网络连接")
                onNetworkUnavailable()
            }
            locationStateData.locationState.status == LocationStatus.SUCCESS -> {
                LogManager.d("LocationServiceChecker", "定位服务就绪")
                onServiceReady()
            }
        }
    }
    
    // Content is always rendered, whatever the current state, so this checker only reports the
    // state and does not hide the content.
    content()
}

/**
 * 定位数据监听Composable
 * 监听定位数据变化
 */
@Composable
fun LocationDataListener(
    onLocationChanged: (LocationData) -> Unit,
    onLocationError: (LocationError?) -> Unit = {},
    onLocationStateChanged: (LocationState) -> Unit = {}
) {
    // This composable shows no UI. Its three effects run independently of each other.
    val requesterState = rememberLocationRequesterState()
    val locationStateData = collectLocationState(requesterState)
    
    // 监听定位数据变化
    LaunchedEffect(locationStateData.locationData) {
        locationStateData.locationData?.let(onLocationChanged)
    }
    
    // 监听错误变化
    LaunchedEffect(locationStateData.locationError) {
        // The error callback also receives null, both for the initial value and whenever an error
        // clears, so callers can reset their error display.
        onLocationError(locationStateData.locationError)
    }
    
    // 监听状态变化
    LaunchedEffect(locationStateData.locationState) {
        onLocationStateChanged(locationStateData.locationState)
    }
}
