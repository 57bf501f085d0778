/*
 * Holds a configuration record read from JSON with Gson: a zone id and name, coordinates, service
 * contacts, cost and reward amounts, and nested share-task and ad settings, each bound to its
 * snake_case key by @SerializedName.
 */
package com.evdanex.roadtravel.ui.activities.main

import com.google.gson.annotations.SerializedName

/**
 * jsSdkConfig is typed Any?, so Gson turns whatever JSON it holds into generic values, such as
 * maps for objects and Double for numbers.
 */
data class InitData(
    @SerializedName("js_sdk_config")
    val jsSdkConfig: Any? = null,
    @SerializedName("zone_id")
    val zoneId: Int,
    @SerializedName("zone_name")
    val zoneName: String,
    @SerializedName("lat")
    val lat: Double,
    @SerializedName("lng")
    val lng: Double,
    @SerializedName("service_wx")
    val serviceWx: String,
    @SerializedName("service_email")
    val serviceEmail: String,
    @SerializedName("share_mini_task")
    val shareMiniTask: ShareMiniTask,
    @SerializedName("plan_cost_amount")
    val planCostAmount: Int,
    @SerializedName("bind_invite_give")
    val bindInviteGive: Int,
    @SerializedName("plan_pdf_cost_amount")
    val planPdfCostAmount: Int,
    @SerializedName("package_buy_service")
    val packageBuyService: String,
    @SerializedName("ad_config")
    val adConfig: AdConfig
)
