/*
 * Groups ticket prices by visitor type under a free flag; adult uses PriceInfo, while child and
 * senior use DiscountInfo.
 */
package com.evdanex.roadtravel.ui.activities.plan.models

import com.google.gson.annotations.SerializedName

data class Prices(
    @SerializedName("is_free")
    val isFree: Boolean = false,
    @SerializedName("adult")
    val adult: PriceInfo? = null,
    @SerializedName("child")
    val child: DiscountInfo? = null,
    @SerializedName("senior")
    val senior: DiscountInfo? = null
)
