/*
 * Payload of a phone-code send reply; Gson maps the JSON key lock_seconds onto lockSeconds.
 */
package com.evdanex.roadtravel.common.models

import com.google.gson.annotations.SerializedName

data class SendPhoneCodeResponseData(
    @SerializedName("lock_seconds")
    val lockSeconds: Int,
    val success: Boolean
)
