/*
 * Gson model of a zone with an integer id, a name, and lng and lat as doubles.
 */
package com.evdanex.roadtravel.ui.fragments.home.models

import com.google.gson.annotations.SerializedName

data class Zone(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("lng") val lng: Double,
    @SerializedName("lat") val lat: Double
)
