/*
 * Gson fills this immutable record from JSON keys address, lng, lat, city and zone_id, where
 * zone_id becomes the Kotlin property zoneId.
 */
package com.evdanex.roadtravel.ui.fragments.home.models

import com.google.gson.annotations.SerializedName

data class GeoData(
    @SerializedName("address") val address: String,                    // 完整地址
    @SerializedName("lng") val lng: Double,                            // 经度
    @SerializedName("lat") val lat: Double,                            // 纬度
    @SerializedName("city") val city: String,                          // 城市
    @SerializedName("zone_id") val zoneId: Int
)
