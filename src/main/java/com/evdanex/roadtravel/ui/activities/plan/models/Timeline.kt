/*
 * Holds one timeline entry of a plan, read from JSON by Gson; the annotations map keys such as
 * item_id and avg_price onto these properties.
 */
package com.evdanex.roadtravel.ui.activities.plan.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor and absent JSON keys
 * keep these defaults; scene, poi and transport stay null unless present.
 */
data class Timeline(
    @SerializedName("pics")
    val pics: List<String> = emptyList(),
    @SerializedName("title")
    val title: String = "",
    @SerializedName("type")

    val type: String = "",
    @SerializedName("time")
    val time: String = "",

    @SerializedName("desc")
    val desc: String = "",

    @SerializedName("item_id")
    val itemId: Int = 0,
    @SerializedName("cate")
    val cate: List<String>? = null,
    @SerializedName("tags")
    val tags: List<String> ?= emptyList(),
    @SerializedName("avg_price")
    val avgPrice: Double = 0.0,
    @SerializedName("scene")
    val scene: Scene? = null,
    @SerializedName("poi")
    val poi: Poi? = null,
    @SerializedName("transport")
    val transport: Transport? = null,

)
