package com.evdanex.roadtravel.ui.activities.aichat.models

import com.google.gson.annotations.SerializedName

/**
 * 对话选项
 */
data class ChatOption(
    @SerializedName("type")
    val type: String,
    
    @SerializedName("val")
    val value: Any?
)
