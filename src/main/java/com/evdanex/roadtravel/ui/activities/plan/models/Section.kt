/*
 * Pairs a section's name and subject with its zones and timeline entries; both lists default to
 * empty rather than null when their keys are absent.
 */
package com.evdanex.roadtravel.ui.activities.plan.models

import com.google.gson.annotations.SerializedName

data class Section(
    @SerializedName("section_name")
    val sectionName: String = "",
    @SerializedName("subject")
    val subject: String = "",
    @SerializedName("zones")
    val zones: List<Zone> = emptyList(),
    @SerializedName("timeline")
    val timeline: List<Timeline> = emptyList()
)
