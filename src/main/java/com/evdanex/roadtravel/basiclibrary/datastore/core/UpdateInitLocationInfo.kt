/*
 * Writes the starting zone name and coordinates onto one MutablePreferences, so callers set all
 * three values together in the same edit.
 */
package com.evdanex.roadtravel.basiclibrary.datastore.core

import androidx.datastore.preferences.core.MutablePreferences
import com.evdanex.roadtravel.basiclibrary.datastore.model.CommonPreferenceKeys

/**
 * 存储初始位置信息
 */
internal fun MutablePreferences.updateInitLocationInfo(
    zoneName: String,
    lat: Double,
    lng: Double,
) {
    // Existing values under these keys are overwritten and no other key is touched.
    this[CommonPreferenceKeys.INIT_ZONE_NAME.key] = zoneName
    this[CommonPreferenceKeys.INIT_LAT.key] = lat
    this[CommonPreferenceKeys.INIT_LNG.key] = lng
}
