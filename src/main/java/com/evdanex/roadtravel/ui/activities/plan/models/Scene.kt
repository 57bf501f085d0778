/*
 * Holds a scene's free flag, time cost and nested prices; keys absent from the JSON leave the
 * nullable parts null.
 */
package com.evdanex.roadtravel.ui.activities.plan.models

import com.google.gson.annotations.SerializedName

data class Scene(
    @SerializedName("is_free")
    val isFree: Boolean = false,
    @SerializedName("cost_time")
    val costTime: CostTime? = null,
    @SerializedName("prices")
    val prices: Prices? = null
)
