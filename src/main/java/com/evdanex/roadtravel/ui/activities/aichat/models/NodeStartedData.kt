package com.evdanex.roadtravel.ui.activities.aichat.models

import com.google.gson.annotations.SerializedName

/**
 * 节点开始数据模型
 */
data class NodeStartedData(
    @SerializedName("id")
    val id: String?,
    @SerializedName("node_id")
    val nodeId: String?,
    @SerializedName("node_type")
    val nodeType: String?,
    @SerializedName("title")
    val title: String?,
    @SerializedName("index")
    val index: Int?,
    @SerializedName("predecessor_node_id")
    val predecessorNodeId: String?,
    @SerializedName("inputs")
    val inputs: Map<String, Any?>?,
    @SerializedName("created_at")
    val createdAt: Long?,
    @SerializedName("extras")
    val extras: Map<String, Any?>?
)
