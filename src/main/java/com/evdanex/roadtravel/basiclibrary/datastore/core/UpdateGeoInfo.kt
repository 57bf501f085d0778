/*
 * Overwrites the five location keys with the fields of one GeoData, so all of them come from the
 * same object once the edit is committed.
 */
package com.evdanex.roadtravel.basiclibrary.datastore.core

import androidx.datastore.preferences.core.MutablePreferences

import com.evdanex.roadtravel.basiclibrary.datastore.model.CommonPreferenceKeys
import com.evdanex.roadtravel.ui.fragments.home.models.GeoData

/**
 * 更新地理位置信息的扩展函数
 *
 * 用于更新用户地理位置信息到DataStore中
 *
 * @receiver MutablePreferences 可变的 Preferences 实例
 * @param geoData 地理位置数据模型
 */
fun MutablePreferences.updateGeoInfo(geoData: GeoData) {
    // No field is checked or defaulted here, so whatever the GeoData holds is stored as is.
    this[CommonPreferenceKeys.GEO_ADDRESS.key] = geoData.address
    this[CommonPreferenceKeys.GEO_CITY.key] = geoData.city
    this[CommonPreferenceKeys.GEO_LAT.key] = geoData.lat
    this[CommonPreferenceKeys.GEO_LNG.key] = geoData.lng
    this[CommonPreferenceKeys.GEO_ZONE_ID.key] = geoData.zoneId
}
