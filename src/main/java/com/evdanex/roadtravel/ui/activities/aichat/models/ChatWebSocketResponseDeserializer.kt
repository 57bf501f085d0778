/*
 * Decodes the outer {code, msg, data} envelope by hand so that missing fields get defaults. It
 * then passes "data" to the Gson context, which routes it to ChatWebSocketEventDeserializer.
 */
package com.evdanex.roadtravel.ui.activities.aichat.models

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class ChatWebSocketResponseDeserializer : JsonDeserializer<ChatWebSocketEventResponse> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): ChatWebSocketEventResponse {
        val jsonObject = json.asJsonObject

        // A missing or JSON-null code becomes 0 and msg becomes "". This keeps the non-null Kotlin
        // fields from receiving null, for example {"data":null} gives (0, null, "").
        val code = jsonObject.get("code")?.takeIf { !it.isJsonNull }?.asInt ?: 0
        val msg = jsonObject.get("msg")?.takeIf { !it.isJsonNull }?.asString ?: ""

        val dataElement = jsonObject.get("data")
        // Absent or null data yields null. Any error from the event deserializer propagates to
        // parseMessage.
        val data = if (dataElement != null && !dataElement.isJsonNull) {
            context.deserialize<ChatWebSocketEventData>(dataElement, ChatWebSocketEventData::class.java)
        } else {
            null
        }

        return ChatWebSocketEventResponse(code, data, msg)
    }
}
