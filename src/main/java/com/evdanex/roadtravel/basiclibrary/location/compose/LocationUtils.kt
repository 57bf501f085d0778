/*
 * Stateless helpers that check location validity, turn accuracy and coordinates into display text,
 * and measure distance by delegating to LocationData.
 */
package com.evdanex.roadtravel.basiclibrary.location.compose

import com.evdanex.roadtravel.basiclibrary.location.model.LocationData

object LocationUtils {
    
    fun isLocationValid(locationData: LocationData?): Boolean {
        // A null location counts as invalid instead of throwing.
        return locationData?.isValid() == true
    }
    
    fun formatAccuracy(accuracy: Float): String {
        // Bands are inclusive upper bounds checked in order: 10f is high precision, while 10.5f
        // falls to medium and shows (10m) because toInt truncates.
        return when {
            accuracy <= 10f -> "高精度 (${accuracy.toInt()}m)"
            accuracy <= 50f -> "中等精度 (${accuracy.toInt()}m)"
            accuracy <= 100f -> "低精度 (${accuracy.toInt()}m)"
            else -> "精度较差 (${accuracy.toInt()}m)"
        }
    }
    
    fun formatCoordinate(latitude: Double, longitude: Double): String {
        return "%.6f, %.6f".format(latitude, longitude)
    }
    
    fun calculateDistance(
        from: LocationData,
        to: LocationData
    ): Float {
        return from.distanceTo(to)
    }
}
