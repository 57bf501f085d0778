package com.evdanex.roadtravel.basiclibrary.location.viewmodel

import com.evdanex.roadtravel.basiclibrary.location.model.LocationData
import com.evdanex.roadtravel.basiclibrary.location.model.LocationError
import com.evdanex.roadtravel.basiclibrary.location.model.LocationState

/**
 * 위치 데이터 상태 (통합된 데이터 홀더)
 */
data class LocationDataCombined(
    val state: LocationState = LocationState.initial(),
    val locationData: LocationData? = null,
    val isLocating: Boolean = false,
    val error: LocationError? = null,
    val hasValidLocation: Boolean = false
)
