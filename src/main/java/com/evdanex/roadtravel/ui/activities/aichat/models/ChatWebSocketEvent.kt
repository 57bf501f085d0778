/*
 * Maps each wire event name to an enum constant, with a reverse lookup from the name.
 */
package com.evdanex.roadtravel.ui.activities.aichat.models

/**
 * WebSocket 事件类型枚举
 */
enum class ChatWebSocketEvent(val eventName: String) {
    WORKFLOW_STARTED("workflow_started"),
    NODE_STARTED("node_started"),
    NODE_FINISHED("node_finished"),
    MESSAGE("message"),
    WORKFLOW_FINISHED("workflow_finished"),
    YJ_FINISH("yj_finish"),
    MESSAGE_END("message_end");
    
    companion object {
        fun fromString(eventName: String): ChatWebSocketEvent? {
            // Matches the name exactly and is case-sensitive; an unknown name such as "ping"
            // returns null.
            return entries.firstOrNull { it.eventName == eventName }
        }
    }
}
