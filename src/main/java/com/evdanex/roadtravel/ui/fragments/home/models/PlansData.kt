/*
 * Plan group read by Gson from the title, color and list keys into PlanItem entries.
 */
package com.evdanex.roadtravel.ui.fragments.home.models

import com.google.gson.annotations.SerializedName

data class PlansData(
    @SerializedName("title") val title: String,
    @SerializedName("color") val color: String,
    @SerializedName("list") val list: List<PlanItem> = emptyList()
)
