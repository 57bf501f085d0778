package com.evdanex.roadtravel.ui.activities.aichat.models

import com.google.gson.annotations.SerializedName

/**
 * 聊天元数据
 */
data class ChatMetadata(
    @SerializedName("annotation_reply")
    val annotationReply: Any? = null,
    
    @SerializedName("retriever_resources")
    val retrieverResources: List<Any>? = null,
    
    @SerializedName("usage")
    val usage: ChatUsage? = null
)
