/*
 * Holds a price summary: an average monthly price plus an untyped, nullable list of monthly
 * prices.
 */
package com.evdanex.roadtravel.ui.activities.plan.models

import com.google.gson.annotations.SerializedName

data class PriceInfo(
    @SerializedName("monthly_price_avg")
    val monthlyPriceAvg: Double = 0.0,
    @SerializedName("monthly_prices")
    val monthlyPrices: List<Any>? = null
)
