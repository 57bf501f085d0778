package com.evdanex.roadtravel.ui.activities.aichat.models

import com.google.gson.annotations.SerializedName

/**
 * 工作流开始事件的数据载荷
 * 包含工作流ID、ID、输入参数和创建时间等信息
 */
data class WorkflowStartedData(
    @SerializedName("id") val id: String?,
    @SerializedName("workflow_id") val workflowId: String?,
    @SerializedName("inputs") val inputs: Map<String, Any?>?,
    @SerializedName("created_at") val createdAt: Long?
)
