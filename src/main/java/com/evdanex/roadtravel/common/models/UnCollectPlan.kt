/*
 * Id-and-state model whose @Keep and SerializedName keys fix its JSON names under code shrinking.
 */
package com.evdanex.roadtravel.common.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class UnCollectPlan(
    @SerializedName("id")
    val id: Int,
    @SerializedName("state")
    val state: Int
)
