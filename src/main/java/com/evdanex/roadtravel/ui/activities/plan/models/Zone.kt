/*
 * Holds one zone record read from JSON by Gson: name, picture, distance, type, coordinates and
 * price.
 */
package com.evdanex.roadtravel.ui.activities.plan.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so absent keys keep zero or empty values; price is a String,
 * while distance and type are Int.
 */
data class Zone(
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
