package com.evdanex.roadtravel.ui.activities.main

import com.google.gson.annotations.SerializedName

/**
 * 广告配置
 */
data class AdConfig(
    @SerializedName("integral_pop")
    val integralPop: IntegralPop
)
