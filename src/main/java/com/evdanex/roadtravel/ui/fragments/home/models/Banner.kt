/*
 * Gson maps JSON keys id, title, link and pic onto this immutable banner record.
 */
package com.evdanex.roadtravel.ui.fragments.home.models

import com.google.gson.annotations.SerializedName

data class Banner(
    @SerializedName("id") val id: Int,
    @SerializedName("title") val title: String,
    @SerializedName("link") val link: String,
    @SerializedName("pic") val pic: String
)
