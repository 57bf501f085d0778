/*
 * Gson model for a node-started chat event: SerializedName maps snake_case JSON keys onto the
 * ChatWebSocketEventData fields it overrides, and adds workflowRunId and data.
 */
package com.evdanex.roadtravel.ui.activities.aichat.models

import com.google.gson.annotations.SerializedName

/**
 * Every field except event is declared nullable.
 */
data class NodeStartedEventData(
    @SerializedName("event")
    override val event: String,
    @SerializedName("conversation_id")
    override val conversationId: String?,
    @SerializedName("message_id")
    override val messageId: String?,
    @SerializedName("created_at")
    override val createdAt: Long?,
    @SerializedName("task_id")
    override val taskId: String?,
    @SerializedName("workflow_run_id")
    val workflowRunId: String?,
    @SerializedName("data")
    val data: NodeStartedData?
) : ChatWebSocketEventData()
