package com.evdanex.roadtravel.ui.activities.aichat.models

import com.google.gson.annotations.SerializedName

/**
 * WebSocket消息数据模型
 */
data class ChatWebSocketData(
    @SerializedName("event")
    val event: String,
    @SerializedName("conversation_id")
    val conversationId: String? = null,
    @SerializedName("message_id")
    val messageId: String? = null,
    @SerializedName("created_at")
    val createdAt: Long? = null,
    @SerializedName("task_id")
    val taskId: String? = null,
    @SerializedName("workflow_run_id")
    val workflowRunId: String? = null,
    @SerializedName("id")
    val id: String? = null,
    @SerializedName("answer")
    val answer: String? = null,
    @SerializedName("from_variable_selector")
    val fromVariableSelector: List<String>? = null,
    @SerializedName("metadata")
    val metadata: ChatMetadata? = null,
    @SerializedName("files")
    val files: List<Any?>? = null,
    
    @SerializedName("data")
    val data: Any? = null,
    @SerializedName("workflow_id")
    val workflowId: String? = null,
    @SerializedName("inputs")
    val inputs: Map<String, Any?>? = null,
    
    @SerializedName("node_id")
    val nodeId: String? = null,
    @SerializedName("node_type")
    val nodeType: String? = null,
    @SerializedName("title")
    val title: String? = null,
    @SerializedName("index")
    val index: Int? = null,
    @SerializedName("predecessor_node_id")
    val predecessorNodeId: String? = null,
    
    @SerializedName("process_data")
    val processData: Any? = null,
    @SerializedName("outputs")
    val outputs: Map<String, Any?>? = null,
    @SerializedName("status")
    val status: String? = null,
    @SerializedName("error")
    val error: String? = null,
    @SerializedName("elapsed_time")
    val elapsedTime: Double? = null,
    @SerializedName("execution_metadata")
    val executionMetadata: Map<String, Any?>? = null,
    
    @SerializedName("finished_at")
    val finishedAt: Long? = null,
    @SerializedName("total_tokens")
    val totalTokens: Int? = null,
    @SerializedName("total_steps")
    val totalSteps: Int? = null,
    @SerializedName("created_by")
    val createdBy: Map<String, Any?>? = null,
    @SerializedName("exceptions_count")
    val exceptionsCount: Int? = null,
    
    @SerializedName("request_id")
    val requestId: String? = null,
    @SerializedName("provider")
    val provider: String? = null,
    
    @SerializedName("content")
    val content: String? = null,
    @SerializedName("content_type")
    val contentType: String? = null,
    
    @SerializedName("need_more")
    val needMore: Boolean? = null,
    @SerializedName("prompt_options")
    val promptOptions: Any? = null,
    @SerializedName("scene_num")
    val sceneNum: Int? = null,
    @SerializedName("integral_cost_state")
    val integralCostState: Int? = null,
    @SerializedName("integral_cost")
    val integralCost: Int? = null,
    @SerializedName("context_id")
    val contextId: String? = null,
    @SerializedName("option")
    val option: ChatOption? = null
)
