/*
 * Enumerates location source kinds, each with its own numeric value and display text. The
 * companion maps the map SDK's integer location codes onto these kinds.
 */
package com.evdanex.roadtravel.basiclibrary.location.model

enum class LocationType(val value: Int, val description: String) {
    GPS(1, "GPS定位"),
    NETWORK(2, "网络定位"),
    PASSIVE(3, "被动定位"),
    CACHE(4, "缓存定位"),
    OFFLINE(5, "离线定位"),
    UNKNOWN(0, "未知类型");

    companion object {
        /**
         * 根据高德地图返回的locationType获取对应的LocationType
         */
        fun fromAMapLocationType(type: Int): LocationType {
            // Map SDK codes 2, 5, 6, 7 and 12 all become NETWORK, and any unlisted code becomes
            // UNKNOWN. The result's value can differ from the input code: 8 gives OFFLINE, whose
            // value is 5.
            return when (type) {
                1 -> GPS
                2 -> NETWORK
                12 -> NETWORK
                5, 6, 7 -> NETWORK
                8 -> OFFLINE
                9 -> CACHE
                else -> UNKNOWN
            }
        }
    }

}
