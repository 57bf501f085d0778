/*
 * Gson-mapped login result holding the token, profile fields and flags saying whether a nickname
 * or phone is still needed.
 */
package com.evdanex.roadtravel.ui.activities.login.models

import com.google.gson.annotations.SerializedName

data class LoginData(
    val token: String,
    val nickname: String,
    val avatar: String,
    @SerializedName("user_id") val userId: String,
    @SerializedName("open_id") val openId: String,
    @SerializedName("need_nickname") val needNickName: Boolean,
    @SerializedName("need_phone") val needPhone: Boolean?
)
