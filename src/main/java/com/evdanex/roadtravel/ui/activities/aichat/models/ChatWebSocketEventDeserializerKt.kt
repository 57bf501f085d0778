/*
 * Builds the Gson instance that decodes chat WebSocket messages into typed events.
 */
@file:JvmName("ChatWebSocketEventDeserializerKt")

package com.evdanex.roadtravel.ui.activities.aichat.models

import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * Both adapters are needed: the response adapter hands "data" to the context, which then finds the
 * event adapter.
 */
fun createChatWebSocketGson(): Gson {
    return GsonBuilder()
        .registerTypeAdapter(
            ChatWebSocketEventData::class.java,
            ChatWebSocketEventDeserializer()
        )
        .registerTypeAdapter(
            ChatWebSocketEventResponse::class.java,
            ChatWebSocketResponseDeserializer()
        )
        .create()
}
