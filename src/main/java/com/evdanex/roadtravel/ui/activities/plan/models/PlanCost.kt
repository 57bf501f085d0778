/*
 * Gson-mapped cost breakdown of whole-number amounts plus a fractional distance, every field
 * defaulting to zero when absent. Only specialities and scenes are declared nullable, so callers
 * must handle null there.
 */
package com.evdanex.roadtravel.ui.activities.plan.models

import com.google.gson.annotations.SerializedName

data class PlanCost(
    @SerializedName("total")
    val total: Int = 0,
    
    @SerializedName("ticket")
    val ticket: Int = 0,
    
    @SerializedName("hotel")
    val hotel: Int = 0,
    
    @SerializedName("highway")
    val highway: Int = 0,
    
    @SerializedName("fuel")
    val fuel: Int = 0,
    
    @SerializedName("food")
    val food: Int = 0,
    
    @SerializedName("distance")
    val distance: Double = 0.0,
    
    @SerializedName("specialities")
    val specialities: Int? = 0,
    
    @SerializedName("scenes")
    val scenes: Int? = 0
)
