/*
 * Records one state transition with an optional reason and renders it as a timestamped,
 * human-readable line.
 */
package com.evdanex.roadtravel.basiclibrary.network.websocket

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 状态变更记录
 */
data class StateChangeRecord(
    val timestamp: Long,
    val fromState: WebSocketState,
    val toState: WebSocketState,
    val reason: String? = null
) {
    /**
     * 格式化后的变更时间
     */
    val formattedTime: String
        get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
            .format(Date(timestamp))

    /**
     * The reason is appended in parentheses only when it is non-null, for example "time: A -> B
     * (timeout)".
     */
    override fun toString(): String {
        return "$formattedTime: $fromState -> $toState${reason?.let { " ($it)" } ?: ""}"
    }
}
