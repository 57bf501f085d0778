/*
 * Holds one VIP offering as parsed by Gson, mapping the snake_case market_price and sale_price
 * keys onto properties.
 */
package com.evdanex.roadtravel.ui.fragments.profile.models

import com.google.gson.annotations.SerializedName

data class VipConf(
    val benefit: Any,
    val desc: String,
    val icon: String,
    val id: Int,
    @SerializedName("market_price")
    val marketPrice: Double,
    val name: String,
    @SerializedName("sale_price")
    val salePrice: Double
)
