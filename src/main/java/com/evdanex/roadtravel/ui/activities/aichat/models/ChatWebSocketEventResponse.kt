/*
 * Decoded message envelope whose data holds the typed event, or null when the message has none.
 */
package com.evdanex.roadtravel.ui.activities.aichat.models

data class ChatWebSocketEventResponse(
    val code: Int,
    val data: ChatWebSocketEventData?,
    val msg: String
)
