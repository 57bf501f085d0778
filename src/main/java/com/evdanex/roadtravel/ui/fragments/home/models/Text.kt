/*
 * Gson model that pairs a type and a title with a hots list of untyped items and a required Query.
 */
package com.evdanex.roadtravel.ui.fragments.home.models

import com.google.gson.annotations.SerializedName

data class Text(
    @SerializedName("type") val type: String,
    @SerializedName("title") val title: String,
    @SerializedName("hots") val hots: List<Any> = emptyList(),
    @SerializedName("query") val query: Query
)
