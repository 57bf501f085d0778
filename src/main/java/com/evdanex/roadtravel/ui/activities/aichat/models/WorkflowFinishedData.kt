package com.evdanex.roadtravel.ui.activities.aichat.models

import com.google.gson.annotations.SerializedName

/**
 * 工作流执行完成数据载荷
 * 包含工作流执行的完整信息：ID、工作流ID、状态、输出结果、错误信息、执行时间、令牌数、步骤数、创建者信息、时间戳、异常数和文件列表
 */
data class WorkflowFinishedData(
    @SerializedName("id") val id: String?,
    @SerializedName("workflow_id") val workflowId: String?,
    @SerializedName("status") val status: String?,
    @SerializedName("outputs") val outputs: Map<String, Any?>?,
    @SerializedName("error") val error: String?,
    @SerializedName("elapsed_time") val elapsedTime: Double?,
    @SerializedName("total_tokens") val totalTokens: Int?,
    @SerializedName("total_steps") val totalSteps: Int?,
    @SerializedName("created_by") val createdBy: Map<String, Any?>?,
    @SerializedName("created_at") val createdAt: Long?,
    @SerializedName("finished_at") val finishedAt: Long?,
    @SerializedName("exceptions_count") val exceptionsCount: Int?,
    @SerializedName("files") val files: List<Any>?
)
