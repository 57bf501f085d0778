/*
 * Bridges the typed event format and the older ChatWebSocketResponse shape. parseAndAdapt tries
 * ChatWebSocketParser first and converts its data with ChatWebSocketAdapter. If that gives no
 * data, it falls back to a plain Gson decode into the older class. getTitle reads a title from the
 * older data.
 */
package com.evdanex.roadtravel.ui.activities.aichat.models

import com.google.gson.Gson

object EnhancedWebSocketHandler {
    
    /**
     * 处理 WebSocket 消息并适配到existing系统
     */
    fun parseAndAdapt(message: String): Pair<ChatWebSocketResponse?, com.evdanex.roadtravel.ui.activities.aichat.models.ChatWebSocketData?> {
        // 首先尝试新格式
        val newFormatResponse = ChatWebSocketParser.parseMessage(message)
        
        // The new path is taken only when parsing succeeded with non-null data. A null result or a
        // null data field falls through to the older decode.
        if (newFormatResponse?.data != null) {
            val legacyData = ChatWebSocketAdapter.adaptToLegacyFormat(newFormatResponse.data)
            val legacyResponse = ChatWebSocketResponse(
                code = newFormatResponse.code,
                data = legacyData,
                msg = newFormatResponse.msg
            )
            return Pair(legacyResponse, legacyData)
        }
        
        // 如果新格式失败，尝试原始格式
        return try {
            // This plain Gson has no custom adapters. Any exception, including the one from
            // reading data off a null result, gives Pair(null, null).
            val legacyResponse = Gson().fromJson(message, ChatWebSocketResponse::class.java)
            Pair(legacyResponse, legacyResponse.data)
        } catch (e: Exception) {
            Pair(null, null)
        }
    }
    
    /**
     * 从参数中提取标题
     */
    fun getTitle(data: ChatWebSocketData): String? {
        // The direct title field wins. Only when it is null is the nested data object searched.
        return data.title ?: try {
            // 首先检查data是否是Map类型
            val dataObj = data.data
            if (dataObj is Map<*, *>) {
                // This return exits getTitle directly. A non-String title value gives null.
                return dataObj["title"] as? String
            }

            // 如果不是Map，尝试通过JSON序列化来获取title
            val gson = Gson()
            // Other objects are serialized to a JSON tree. A null or primitive value is not an
            // object, so it gives null, and a non-string title that makes asString throw is caught
            // below.
            val dataJson = gson.toJsonTree(dataObj)
            if (dataJson.isJsonObject) {
                val titleElement = dataJson.asJsonObject.get("title")
                if (titleElement != null && !titleElement.isJsonNull) {
                    titleElement.asString
                } else {
                    null
                }
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }
}
