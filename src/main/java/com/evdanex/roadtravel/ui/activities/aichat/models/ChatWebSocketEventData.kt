package com.evdanex.roadtravel.ui.activities.aichat.models

import com.google.gson.annotations.SerializedName

/**
 * WebSocket 接收的消息数据模型
 * 使用密封类（sealed class）来更好地处理不同类型的事件
 */
sealed class ChatWebSocketEventData {
    /**
     * These are nullable even though every subclass declares them non-null, so code that holds
     * only the base type must handle null. Gson does not enforce Kotlin nullability because it
     * fills fields by reflection, so a missing key can leave even a non-null subclass property
     * null at runtime. Each subclass maps the snake_case JSON keys through SerializedName. The
     * event property has no annotation and is read from the key "event". Because the class is
     * sealed, the subclasses here are the full set that any exhaustive when over it must cover.
     */
    abstract val event: String?
    abstract val conversationId: String?
    abstract val messageId: String?
    abstract val createdAt: Long?
    abstract val taskId: String?
}

/**
 * workflow_started 事件数据
 */
data class WorkflowStartedEventData(
    override val event: String,
    @SerializedName("conversation_id")
    override val conversationId: String,
    @SerializedName("message_id")
    override val messageId: String,
    @SerializedName("created_at")
    override val createdAt: Long,
    @SerializedName("task_id")
    override val taskId: String,
    @SerializedName("workflow_run_id")
    val workflowRunId: String,
    val data: WorkflowStartedData?
) : ChatWebSocketEventData()

/**
 * node_started 事件数据
 */
data class NodeStartedEventData(
    override val event: String,
    @SerializedName("conversation_id")
    override val conversationId: String,
    @SerializedName("message_id")
    override val messageId: String,
    @SerializedName("created_at")
    override val createdAt: Long,
    @SerializedName("task_id")
    override val taskId: String,
    @SerializedName("workflow_run_id")
    val workflowRunId: String,
    val data: NodeStartedData?
) : ChatWebSocketEventData()

/**
 * message 事件数据
 */
data class MessageEventData(
    override val event: String,
    @SerializedName("conversation_id")
    override val conversationId: String,
    @SerializedName("message_id")
    override val messageId: String,
    @SerializedName("created_at")
    override val createdAt: Long,
    @SerializedName("task_id")
    override val taskId: String,
    val id: String?,
    val answer: String?,
    @SerializedName("from_variable_selector")
    val fromVariableSelector: List<String>?
) : ChatWebSocketEventData()

/**
 * node_finished 事件数据
 */
data class NodeFinishedEventData(
    override val event: String,
    @SerializedName("conversation_id")
    override val conversationId: String,
    @SerializedName("message_id")
    override val messageId: String,
    @SerializedName("created_at")
    override val createdAt: Long,
    @SerializedName("task_id")
    override val taskId: String,
    @SerializedName("workflow_run_id")
    val workflowRunId: String,
    val data: NodeFinishedData?
) : ChatWebSocketEventData()

/**
 * workflow_finished 事件数据
 */
data class WorkflowFinishedEventData(
    override val event: String,
    @SerializedName("conversation_id")
    override val conversationId: String,
    @SerializedName("message_id")
    override val messageId: String,
    @SerializedName("created_at")
    override val createdAt: Long,
    @SerializedName("task_id")
    override val taskId: String,
    @SerializedName("workflow_run_id")
    val workflowRunId: String,
    val data: WorkflowFinishedData?
) : ChatWebSocketEventData()

/**
 * yj_finish 事件数据
 */
data class YjFinishEventData(
    override val event: String,
    @SerializedName("conversation_id")
    override val conversationId: String,
    @SerializedName("message_id")
    override val messageId: String,
    @SerializedName("created_at")
    override val createdAt: Long,
    @SerializedName("task_id")
    override val taskId: String,
    @SerializedName("workflow_run_id")
    val workflowRunId: String,
    val data: YjFinishData?
) : ChatWebSocketEventData()

/**
 * message_end 事件数据
 */
data class MessageEndEventData(
    override val event: String,
    @SerializedName("conversation_id")
    override val conversationId: String,
    @SerializedName("message_id")
    override val messageId: String,
    @SerializedName("created_at")
    override val createdAt: Long,
    @SerializedName("task_id")
    override val taskId: String,
    val id: String?,
    val metadata: ChatMessageMetadata?,
    val files: List<ChatWebSocketFileUpload>?
) : ChatWebSocketEventData()
