/*
 * Holds one location fix with optional address parts and builds display text from them.
 * shortAddress tries the POI name, then city plus district, then getFullAddress. getFullAddress in
 * turn falls back from the SDK address to the joined province-to-number parts, and finally to the
 * coordinates to six decimals. Blank parts are skipped at every step through orNullIfBlank, so an
 * all-blank fix still yields text, e.g. "31.230416, 121.473701". fromAMapLocation maps an AMap fix
 * field by field and tags the source.
 */
package com.evdanex.roadtravel.basiclibrary.location.model

import android.location.Location
import com.amap.api.location.AMapLocation

/**
 * 定位结果数据
 *
 * 地址字段为空时为 null 或空串（事件转换时传入空串），显示时按非空字段组合。
 */
data class LocationData(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val altitude: Double,
    val bearing: Float,
    val speed: Float,
    val timestamp: Long,
    val address: String?,
    val province: String?,
    val city: String?,
    val district: String?,
    val street: String?,
    val streetNumber: String?,
    val poiName: String?,
    val locationType: LocationType,
    val source: String
) {

    /**
     * 简短地址：兴趣点名，否则城市+区县，否则完整地址
     */
    val shortAddress: String
        get() = poiName.orNullIfBlank()
            ?: listOfNotNull(city.orNullIfBlank(), district.orNullIfBlank()).joinToString("").ifEmpty { null }
            ?: getFullAddress()

    /**
     * 坐标在合法范围内且不是 (0, 0)
     */
    fun isValid(): Boolean =
        latitude in -90.0..90.0 && longitude in -180.0..180.0 && !(latitude == 0.0 && longitude == 0.0)

    /**
     * 完整地址：SDK给出的地址，否则省市区街道门牌拼接，都没有时为坐标
     */
    fun getFullAddress(): String =
        address.orNullIfBlank()
            ?: listOf(province, city, district, street, streetNumber)
                .mapNotNull { it.orNullIfBlank() }
                .distinct()
                .joinToString("")
                .ifEmpty { "%.6f, %.6f".format(latitude, longitude) }

    /**
     * 到另一位置的距离（米）
     */
    fun distanceTo(other: LocationData): Float {
        // Location.distanceBetween writes into this array; slot 0 receives the distance in metres,
        // and bearings would need a longer array.
        val results = FloatArray(1)
        Location.distanceBetween(latitude, longitude, other.latitude, other.longitude, results)
        return results[0]
    }

    /**
     * The helper is private to the companion, but it is visible to the instance members because
     * they sit in the same class.
     */
    companion object {
        /**
         * Null, empty and whitespace-only strings all become null. For example, a province "北京市",
         * city "北京市" and district "朝阳区" keep all three, and distinct then joins them to "北京市朝阳区".
         */
        private fun String?.orNullIfBlank(): String? = this?.takeIf { it.isNotBlank() }

        /**
         * 从高德定位结果创建，空的地址字段记为 null
         */
        fun fromAMapLocation(location: AMapLocation): LocationData = LocationData(
            latitude = location.latitude,
            longitude = location.longitude,
            accuracy = location.accuracy,
            altitude = location.altitude,
            bearing = location.bearing,
            speed = location.speed,
            timestamp = location.time,
            address = location.address.orNullIfBlank(),
            province = location.province.orNullIfBlank(),
            city = location.city.orNullIfBlank(),
            district = location.district.orNullIfBlank(),
            street = location.street.orNullIfBlank(),
            streetNumber = location.streetNum.orNullIfBlank(),
            poiName = location.poiName.orNullIfBlank(),
            locationType = LocationType.fromAMapLocationType(location.locationType),
            source = "AMap"
        )
    }
}
