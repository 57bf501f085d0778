/*
 * Wraps the location permission flow for Compose. A snapshot-state slot holds an
 * EnhancedPermissionRequesterState; requests, forced requests, isRequesting and getLastResult all
 * delegate to it. Status checks go to LocationViewModel with the includeBackgroundLocation flag.
 * updatePermissionState must run first, because until then requests return null and isRequesting
 * reports false.
 */
package com.evdanex.roadtravel.basiclibrary.location.compose

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.evdanex.roadtravel.basiclibrary.location.viewmodel.LocationPermissionStatus
import com.evdanex.roadtravel.basiclibrary.location.viewmodel.LocationViewModel
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.permission.compose.EnhancedPermissionRequesterState
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionResult

class LocationPermissionRequesterState(
    val locationViewModel: LocationViewModel,
    val permissions: List<String>,
    val includeBackgroundLocation: Boolean
) {
    
    /**
     * Backed by mutableStateOf, so composables reading permissionState recompose when
     * updatePermissionState swaps in a new requester.
     */
    private var _permissionState by mutableStateOf<EnhancedPermissionRequesterState?>(null)
    val permissionState: EnhancedPermissionRequesterState?
        get() = _permissionState
    
    fun updatePermissionState(state: EnhancedPermissionRequesterState) {
        _permissionState = state
    }
    
    /**
     * Returns null, and requests nothing, while no requester state has been set.
     */
    suspend fun requestLocationPermissions(): PermissionResult? {
        return _permissionState?.requestPermissions()
    }
    
    suspend fun forceRequestLocationPermissions(): PermissionResult? {
        return _permissionState?.forceRequestPermissions()
    }
    
    fun checkPermissionStatus(): LocationPermissionStatus =
        locationViewModel.checkLocationPermissionStatus(includeBackgroundLocation)
    
    /**
     * Only logs the denied list; no state changes or retries happen here.
     */
    fun handlePermissionDenied(deniedPermissions: List<String>) {
        LogManager.w("LocationPermissionRequesterState", "处理权限被拒绝: $deniedPermissions")
    }
    
    fun isRequesting(): Boolean = _permissionState?.isRequesting ?: false
    
    fun getLastResult(): PermissionResult? = _permissionState?.lastResult
}
