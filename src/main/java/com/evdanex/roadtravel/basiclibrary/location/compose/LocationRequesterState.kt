/*
 * Exposes LocationViewModel operations to Compose callers, mostly as direct forwards.
 * getSingleLocation turns the view model's callback into a suspend call that returns a Result. The
 * class keeps no state of its own, so all location state lives in the view model.
 */
package com.evdanex.roadtravel.basiclibrary.location.compose

import com.evdanex.roadtravel.basiclibrary.location.config.LocationConfig
import com.evdanex.roadtravel.basiclibrary.location.model.LocationData
import com.evdanex.roadtravel.basiclibrary.location.viewmodel.LocationViewModel
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class LocationRequesterState(
    val locationViewModel: LocationViewModel
) {
    
    @Deprecated(
        message = "请使用EnhancedLocationPermissionRequester组件来正确处理权限申请"
    )
    suspend fun startLocation(
        config: LocationConfig? = null,
        includeBackgroundLocation: Boolean = false
    ) {
        locationViewModel.startLocation(config)
    }
    
    fun stopLocation() {
        locationViewModel.stopLocation()
    }
    
    /**
     * Suspends until the view model's callback delivers a Result. The isActive check drops a
     * callback that arrives after cancellation or after a first result, since resuming the
     * continuation a second time would throw.
     */
    suspend fun getSingleLocation(
        config: LocationConfig = LocationConfig.singleHighAccuracy(),
        includeBackgroundLocation: Boolean = false
    ): Result<LocationData> = suspendCancellableCoroutine { continuation ->
        locationViewModel.getSingleLocation(config, includeBackgroundLocation) { result ->
            if (continuation.isActive) {
                continuation.resume(result)
            }
        }
    }
    
    fun retryLocation() {
        locationViewModel.retryLocation()
    }
    
    fun getLastKnownLocation() = locationViewModel.getLastKnownLocation()
    
    fun clearLocationState() {
        locationViewModel.clearLocationState()
    }
}
