/*
 * Gson target for one chat socket event: five fields override the shared ChatWebSocketEventData
 * members, while id, metadata and files belong only to this type.
 */
package com.evdanex.roadtravel.ui.activities.aichat.models

import com.google.gson.annotations.SerializedName

/**
 * Files are typed as Any, so Gson returns their elements as generic maps, lists or primitives.
 */
data class MessageEndEventData(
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
    @SerializedName("metadata")
    val metadata: ChatMetadata?,
    @SerializedName("files")
    val files: List<Any>?
) : ChatWebSocketEventData()
