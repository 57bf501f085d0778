/*
 * Gson target for a chat socket event with answer text; it fills the same five
 * ChatWebSocketEventData members as MessageEndEventData and adds id, answer and
 * fromVariableSelector.
 */
package com.evdanex.roadtravel.ui.activities.aichat.models

import com.google.gson.annotations.SerializedName

/**
 * Every field except event is nullable, so a missing JSON key arrives as null.
 */
data class MessageEventData(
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
    @SerializedName("id")
    val id: String?,
    @SerializedName("answer")
    val answer: String?,
    @SerializedName("from_variable_selector")
    val fromVariableSelector: List<String>?
) : ChatWebSocketEventData()
