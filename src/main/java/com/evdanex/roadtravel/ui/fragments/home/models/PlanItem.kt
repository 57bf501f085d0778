/*
 * Holds one plan entry mapped by Gson from snake_case keys; cost_avg arrives as a Double and
 * cost_avg1 as a Long.
 */
package com.evdanex.roadtravel.ui.fragments.home.models

import com.google.gson.annotations.SerializedName

/**
 * The JSON boolean is_own is read into isOwn.
 */
data class PlanItem(
    @SerializedName("ai_reqid") val aiReqid: String,
    @SerializedName("subject") val subject: String,
    @SerializedName("subtitle") val subtitle: String,
    @SerializedName("tags") val tags: List<String> = emptyList(),
    @SerializedName("cost_avg") val costAvg: Double,
    @SerializedName("cost_avg1") val costAvg1: Long,
    @SerializedName("plan_id") val planId: Int,
    @SerializedName("is_own") val isOwn: Boolean
)
