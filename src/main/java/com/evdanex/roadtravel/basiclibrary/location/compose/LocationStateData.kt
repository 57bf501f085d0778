/*
 * Immutable snapshot that bundles the location state, latest data, in-progress flag, error and
 * validity flag with the view model's combined data.
 */
package com.evdanex.roadtravel.basiclibrary.location.compose

import com.evdanex.roadtravel.basiclibrary.location.model.LocationData
import com.evdanex.roadtravel.basiclibrary.location.model.LocationError
import com.evdanex.roadtravel.basiclibrary.location.model.LocationState
import com.evdanex.roadtravel.basiclibrary.location.viewmodel.LocationDataCombined

/**
 * Being a data class, two snapshots with equal fields compare equal.
 */
data class LocationStateData(
    val locationState: LocationState,
    val locationData: LocationData?,
    val isLocating: Boolean,
    val locationError: LocationError?,
    val hasValidLocation: Boolean,
    val combinedData: LocationDataCombined
)
