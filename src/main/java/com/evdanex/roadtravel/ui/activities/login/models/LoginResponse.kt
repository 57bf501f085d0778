/*
 * Response envelope pairing a numeric code and message with a LoginData payload.
 */
package com.evdanex.roadtravel.ui.activities.login.models

data class LoginResponse(
    val code: Int,
    val data: LoginData,
    val msg: String
)
