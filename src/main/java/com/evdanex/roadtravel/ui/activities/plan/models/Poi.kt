/*
 * Gson-mapped point of interest with picture, name, position and price text; each missing key
 * falls back to 0, 0.0 or an empty string.
 */
package com.evdanex.roadtravel.ui.activities.plan.models

import com.google.gson.annotations.SerializedName

data class Poi(
    @SerializedName("id")
    val id: Int = 0,

    @SerializedName("pic")
    val pic: String = "",

    @SerializedName("name")
    val name: String = "",

    @SerializedName("distance")
    val distance: Int = 0,

    @SerializedName("type")
    val type: Int = 0,

    @SerializedName("lng")
    val lng: Double = 0.0,

    @SerializedName("lat")
    val lat: Double = 0.0,

    @SerializedName("price")
    val price: String = ""
)
