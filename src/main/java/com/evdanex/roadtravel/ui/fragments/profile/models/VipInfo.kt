/*
 * Holds a user's VIP status as parsed by Gson, mapping the snake_case JSON keys onto camelCase
 * properties; the start and end times stay as raw strings.
 */
package com.evdanex.roadtravel.ui.fragments.profile.models

import com.google.gson.annotations.SerializedName

data class VipInfo(
    @SerializedName("real_name")
    val realName: String,
    val state: Int,
    @SerializedName("user_type")
    val userType: Int,
    @SerializedName("vip_end")
    val vipEnd: String,
    @SerializedName("vip_icon")
    val vipIcon: String,
    @SerializedName("vip_name")
    val vipName: String,
    @SerializedName("vip_start")
    val vipStart: String
)
