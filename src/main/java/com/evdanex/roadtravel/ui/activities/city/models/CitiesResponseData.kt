package com.evdanex.roadtravel.ui.activities.city.models

/**
 * 城市信息数据类
 */
data class CitiesResponseData(
    val hots: List<CityItemData>,
    val list: List<CityItemData>
)
