package com.evdanex.roadtravel.ui.activities.aichat.models

import com.google.gson.annotations.SerializedName

/**
 * Token 使用信息
 */
data class ChatUsage(
    @SerializedName("prompt_tokens") val promptTokens: Int,
    @SerializedName("prompt_unit_price") val promptUnitPrice: String,
    @SerializedName("prompt_price_unit") val promptPriceUnit: String,
    @SerializedName("prompt_price") val promptPrice: String,
    @SerializedName("completion_tokens") val completionTokens: Int,
    @SerializedName("completion_unit_price") val completionUnitPrice: String,
    @SerializedName("completion_price_unit") val completionPriceUnit: String,
    @SerializedName("completion_price") val completionPrice: String,
    @SerializedName("total_tokens") val totalTokens: Int,
    @SerializedName("total_price") val totalPrice: String,
    @SerializedName("currency") val currency: String,
    @SerializedName("latency") val latency: Double
)
