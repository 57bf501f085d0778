/*
 * One end of a Transport; the unannotated station, lng and lat properties read JSON keys with the
 * same names.
 */
package com.evdanex.roadtravel.ui.activities.plan.models

import com.google.gson.annotations.SerializedName

data class TransportInfo(
    @SerializedName("zone_id")
    val zoneId: Int,
    @SerializedName("zone_name")
    val zoneName: String,
    val station: String,
    val lng: Double,
    val lat: Double
)
