package com.evdanex.roadtravel.ui.activities.city.models

/**
 * 城市项数据类
 */
data class CityItemData(
    val id: Int,
    val name: String,
    val pinyin: String,
    val lng: Double,
    val lat: Double,
    val province: String
)
