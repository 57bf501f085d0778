/*
 * Gson-mapped holder of a discount string, empty when the key is absent.
 */
package com.evdanex.roadtravel.ui.activities.plan.models

import com.google.gson.annotations.SerializedName

data class DiscountInfo(
    @SerializedName("discount")
    val discount: String = ""
)
