/*
 * Makes a one-shot retry of the location permission request: if the flag is set, it requests
 * permissions and then clears the flag, so later calls do nothing until the flag is set again.
 */
package com.evdanex.roadtravel.ui.activities.city

import androidx.compose.runtime.MutableState
import com.evdanex.roadtravel.basiclibrary.location.compose.LocationPermissionRequesterState
import com.evdanex.roadtravel.basiclibrary.logger.LogManager

internal suspend fun LocationPermissionRequesterState.retryLocationPermission(shouldRetryLocation: MutableState<Boolean>) {
    if (shouldRetryLocation.value) {
        LogManager.d(
            "CitySelectionScreen",
            "触发重新定位权限申请"
        )
        this.requestLocationPermissions()
        shouldRetryLocation.value = false
    }
}
