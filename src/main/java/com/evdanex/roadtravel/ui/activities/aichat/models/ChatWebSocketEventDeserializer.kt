/*
 * Turns the "data" object of a chat WebSocket message into a concrete event class by reading its
 * "event" string. It then passes the same JSON back to Gson's context for that class.
 * ChatWebSocketResponseDeserializer reaches it through context.deserialize.
 */
package com.evdanex.roadtravel.ui.activities.aichat.models

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

class ChatWebSocketEventDeserializer : JsonDeserializer<ChatWebSocketEventData> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): ChatWebSocketEventData {
        // Throws if "data" is an array or a primitive rather than an object.
        val jsonObject = json.asJsonObject
        val eventType = jsonObject.get("event")?.asString
            ?: throw JsonParseException("Missing 'event' field in WebSocket data")

        // The adapter is registered only for the exact base type, so these subclass lookups use
        // Gson's reflective decoding and do not come back here. For example,
        // {"event":"node_started",...} becomes NodeStartedEventData. An unknown name throws, and
        // ChatWebSocketParser.parseMessage turns that into null.
        return when (eventType) {
            "message" -> context.deserialize(json, MessageEventData::class.java)
            "node_started" -> context.deserialize(json, NodeStartedEventData::class.java)
            "node_finished" -> context.deserialize(json, NodeFinishedEventData::class.java)
            "workflow_started" -> context.deserialize(json, WorkflowStartedEventData::class.java)
            "workflow_finished" -> context.deserialize(json, WorkflowFinishedEventData::class.java)
            "yj_finish" -> context.deserialize(json, YjFinishEventData::class.java)
            "message_end" -> context.deserialize(json, MessageEndEventData::class.java)
            else -> throw JsonParseException("Unknown event type: $eventType")
        }
    }
}
