package com.evdanex.roadtravel.ui.activities.aichat.models

import com.google.gson.annotations.SerializedName

/**
 * 工作流开始事件数据模型
 * 包含工作流开始执行的相关信息，包括工作流运行ID和执行数据
 */
data class WorkflowStartedEventData(
    @SerializedName("event") override val event: String,
    @SerializedName("conversation_id") override val conversationId: String?,
    @SerializedName("message_id") override val messageId: String?,
    @SerializedName("created_at") override val createdAt: Long?,
    @SerializedName("task_id") override val taskId: String?,
    @SerializedName("workflow_run_id") val workflowRunId: String?,
    @SerializedName("data") val data: WorkflowStartedData?
) : ChatWebSocketEventData()
