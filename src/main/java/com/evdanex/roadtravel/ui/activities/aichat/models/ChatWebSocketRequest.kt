/*
 * Outgoing chat request that Gson serializes with snake_case JSON keys.
 */
package com.evdanex.roadtravel.ui.activities.aichat.models

import com.google.gson.annotations.SerializedName

/**
 * Every field is non-null and has a fixed key, for example zoneId is written as "zone_id", so
 * renaming a Kotlin property leaves the wire format unchanged.
 */
data class ChatWebSocketRequest(
    @SerializedName("zone_id")
    val zoneId: Int,
    @SerializedName("location")
    val location: String,
    @SerializedName("context_id")
    val contextId: String,
    @SerializedName("url")
    val url: String,
    @SerializedName("force")
    val force: Int,
    @SerializedName("chat_type")
    val chatType: String,
    @SerializedName("scene_id")
    val sceneId: Int,
    @SerializedName("hotel_id")
    val hotelId: Int,
    @SerializedName("plan_id")
    val planId: Int,
    @SerializedName("text")
    val text: String
)
