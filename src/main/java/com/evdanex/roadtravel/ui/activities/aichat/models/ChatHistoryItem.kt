package com.evdanex.roadtravel.ui.activities.aichat.models

import com.google.gson.annotations.SerializedName

/**
 * 聊天历史记录项
 */
data class ChatHistoryItem(
    @SerializedName("created_at")
    val createdAt: Int,
    
    val role: String,
    
    @SerializedName("request_id")
    val requestId: String,
    
    @SerializedName("need_more")
    val needMore: Boolean,
    
    val content: String,
    
    @SerializedName("content_type")
    val contentType: String
)
