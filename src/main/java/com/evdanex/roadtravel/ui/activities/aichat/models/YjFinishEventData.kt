/*
 * Carries the finish event of a streamed travel-service chat, mapped by Gson from snake_case JSON
 * keys, with the final text, cost and option details nested in data.
 */
package com.evdanex.roadtravel.ui.activities.aichat.models

import com.google.gson.annotations.SerializedName

/**
 * 旅行服务流式传输完成事件数据对象
 */
data class YjFinishEventData(
    /** 事件类型 */
    @SerializedName("event")
    override val event: String,

    /** 会话 ID */
    @SerializedName("conversation_id")
    override val conversationId: String?,

    /** 消息唯一 ID */
    @SerializedName("message_id")
    override val messageId: String?,

    /** 任务 ID */
    @SerializedName("task_id")
    override val taskId: String?,

    /** workflow 执行 ID */
    @SerializedName("workflow_run_id")
    val workflowRunId: String?,

    /** 携带内容和元信息 */
    @SerializedName("data")
    val data: YjFinishData?
) : ChatWebSocketEventData() {
    /**
     * Declared in the body, not the constructor, so equals, hashCode, copy and toString ignore it;
     * it stays null until set.
     */
    override var createdAt: Long? = null
}
