/*
 * Registration result carrying the token and profile fields, with user_id mapped to userId by
 * Gson.
 */
package com.evdanex.roadtravel.ui.activities.login.models

import com.google.gson.annotations.SerializedName

data class RegisterResponseData(
    val token: String,
    val nickname: String,
    val avatar: String,
    @SerializedName("user_id") val userId: String
)
