/*
 * Carries the trip-planning choices under snake_case JSON keys; every value is a string except
 * startDate, which is a Long.
 */
package com.evdanex.roadtravel.ui.activities.plan.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor that Gson can
 * use, and keys absent from the JSON keep their empty-string or zero defaults.
 */
data class PromptOptions(
    @SerializedName("from")
    val from: String = "",
    @SerializedName("to")
    val to: String = "",
    @SerializedName("interest")
    val interest: String = "",
    @SerializedName("strength")
    val strength: String = "",
    @SerializedName("accommodation")
    val accommodation: String = "",
    @SerializedName("days")
    val days: String = "",
    @SerializedName("extra_scenes")
    val extraScenes: String = "",
    @SerializedName("travel_date")
    val travelDate: String = "",
    @SerializedName("people")
    val people: String = "",
    @SerializedName("transport")
    val transport: String = "",
    @SerializedName("how_play")
    val howPlay: String = "",
    @SerializedName("start_date")
    val startDate: Long = 0L,
)
