/*
 * Groups the home payload lists, which Gson reads from snake_case keys such as hot_tags and
 * title_color.
 */
package com.evdanex.roadtravel.ui.fragments.home.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so keys missing from the JSON give empty lists, and title_color
 * falls back to #1890FF.
 */
data class HomeData(
    @SerializedName("prompts") val prompts: List<String> = emptyList(),
    @SerializedName("zones") val zones: List<Zone> = emptyList(),
    @SerializedName("texts") val texts: List<Text> = emptyList(),
    @SerializedName("activities") val activities: List<Any> = emptyList(),
    @SerializedName("hot_tags") val hotTags: List<String> = emptyList(),
    @SerializedName("title_color") val titleColor: String = "#1890FF",
    @SerializedName("banners") val banners: List<Banner> = emptyList()
)
