/*
 * Gson-mapped pair of standard and in_depth values, each defaulting to 0.0.
 */
package com.evdanex.roadtravel.ui.activities.plan.models

import com.google.gson.annotations.SerializedName

data class CostTime(
    @SerializedName("standard")
    val standard: Double = 0.0,
    
    @SerializedName("in_depth")
    val inDepth: Double = 0.0
)
