/*
 * Gson maps the JSON keys task_id, short_desc and value onto these three properties.
 */
package com.evdanex.roadtravel.ui.activities.main

import com.google.gson.annotations.SerializedName

data class ShareMiniTask(
    @SerializedName("task_id")
    val taskId: Int,
    @SerializedName("short_desc")
    val shortDesc: String,
    @SerializedName("value")
    val value: Int
)
