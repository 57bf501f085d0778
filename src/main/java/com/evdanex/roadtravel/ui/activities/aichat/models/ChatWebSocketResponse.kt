/*
 * Older response envelope, filled by a plain Gson decode or built from an adapted event.
 */
package com.evdanex.roadtravel.ui.activities.aichat.models

import com.google.gson.annotations.SerializedName

data class ChatWebSocketResponse(
    @SerializedName("code")
    val code: Int,
    @SerializedName("data")
    val data: ChatWebSocketData?,
    @SerializedName("msg")
    val msg: String
)
