package com.evdanex.roadtravel.ui.activities.aichat.models

import com.google.gson.annotations.SerializedName

/**
 * 节点完成数据模型
 */
data class NodeFinishedData(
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
    @SerializedName("process_data")
    val processData: Any?,
    @SerializedName("outputs")
    val outputs: Map<String, Any?>?,
    @SerializedName("status")
    val status: String?,
    @SerializedName("error")
    val error: String?,
    @SerializedName("elapsed_time")
    val elapsedTime: Double?,
    @SerializedName("execution_metadata")
    val executionMetadata: Map<String, Any?>?,
    @SerializedName("created_at")
    val createdAt: Long?,
    @SerializedName("finished_at")
    val finishedAt: Long?,
    @SerializedName("files")
    val files: List<Any?>?
)
