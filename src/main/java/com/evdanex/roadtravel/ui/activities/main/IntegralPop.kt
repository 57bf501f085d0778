/*
 * Gson binds a JSON object's type, ad_id and amount keys to these three properties.
 */
package com.evdanex.roadtravel.ui.activities.main

import com.google.gson.annotations.SerializedName

data class IntegralPop(
    @SerializedName("type")
    val type: String,
    @SerializedName("ad_id")
    val adId: String,
    @SerializedName("amount")
    val amount: Int
)
