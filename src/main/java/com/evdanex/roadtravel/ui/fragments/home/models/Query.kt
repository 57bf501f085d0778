/*
 * Holds optional query parameters parsed by Gson; every field is a nullable string that defaults
 * to null, including days and zone_ids.
 */
package com.evdanex.roadtravel.ui.fragments.home.models

import com.google.gson.annotations.SerializedName

data class Query(
    @SerializedName("days") val days: String? = null,
    @SerializedName("to") val to: String? = null,
    @SerializedName("tab") val tab: String? = null,
    @SerializedName("zone_ids") val zoneIds: String? = null,
    @SerializedName("location") val location: String? = null
)
