/*
 * Describes one listed chat entry; Gson maps the snake_case created_at and context_id keys onto
 * camelCase fields.
 */
package com.evdanex.roadtravel.ui.activities.aichat.models

import com.google.gson.annotations.SerializedName

data class ListData(
    @SerializedName("created_at")
    val createdAt: Int,
    @SerializedName("context_id")
    val contextId: String,
    val title: String
)
