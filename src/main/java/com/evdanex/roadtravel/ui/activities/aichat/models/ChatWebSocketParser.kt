package com.evdanex.roadtravel.ui.activities.aichat.models

import com.google.gson.Gson

object ChatWebSocketParser {
    private val gson: Gson = createChatWebSocketGson()

    /**
     * Returns null on any exception, such as malformed JSON, a missing "event" field or an unknown
     * event type. It also returns null for empty input, because Gson yields null there.
     */
    fun parseMessage(message: String): ChatWebSocketEventResponse? {
        return try {
            gson.fromJson(message, ChatWebSocketEventResponse::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun getEventType(eventData: ChatWebSocketEventData): String {
        // A null event becomes "", so callers can compare strings without a null check.
        return eventData.event ?: ""
    }

    /**
     * These checks test the class the deserializer chose, so a payload with "event":"message"
     * makes only this one true.
     */
    fun isMessageEvent(eventData: ChatWebSocketEventData): Boolean {
        return eventData is MessageEventData
    }

    fun isNodeStartedEvent(eventData: ChatWebSocketEventData): Boolean {
        return eventData is NodeStartedEventData
    }

    fun isNodeFinishedEvent(eventData: ChatWebSocketEventData): Boolean {
        return eventData is NodeFinishedEventData
    }

    fun isWorkflowStartedEvent(eventData: ChatWebSocketEventData): Boolean {
        return eventData is WorkflowStartedEventData
    }

    fun isWorkflowFinishedEvent(eventData: ChatWebSocketEventData): Boolean {
        return eventData is WorkflowFinishedEventData
    }

    fun isYjFinishEvent(eventData: ChatWebSocketEventData): Boolean {
        return eventData is YjFinishEventData
    }

    fun isMessageEndEvent(eventData: ChatWebSocketEventData): Boolean {
        return eventData is MessageEndEventData
    }

    /**
     * A safe cast: for example, asMessageEvent on a NodeStartedEventData returns null instead of
     * throwing.
     */
    fun asMessageEvent(eventData: ChatWebSocketEventData): MessageEventData? {
        return eventData as? MessageEventData
    }

    fun asNodeStartedEvent(eventData: ChatWebSocketEventData): NodeStartedEventData? {
        return eventData as? NodeStartedEventData
    }

    fun asNodeFinishedEvent(eventData: ChatWebSocketEventData): NodeFinishedEventData? {
        return eventData as? NodeFinishedEventData
    }

    fun asWorkflowStartedEvent(eventData: ChatWebSocketEventData): WorkflowStartedEventData? {
        return eventData as? WorkflowStartedEventData
    }

    fun asWorkflowFinishedEvent(eventData: ChatWebSocketEventData): WorkflowFinishedEventData? {
        return eventData as? WorkflowFinishedEventData
    }

    fun asYjFinishEvent(eventData: ChatWebSocketEventData): YjFinishEventData? {
        return eventData as? YjFinishEventData
    }

    fun asMessageEndEvent(eventData: ChatWebSocketEventData): MessageEndEventData? {
        return eventData as? MessageEndEventData
    }
}
