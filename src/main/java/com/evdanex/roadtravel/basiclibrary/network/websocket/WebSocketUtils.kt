/*
 * Groups stateless WebSocket helpers in a singleton object: URL validation and http/ws scheme
 * swaps, JSON encoding and decoding through Gson, measuring and truncating text messages in UTF-8
 * bytes, and mapping close codes to descriptions and reconnect decisions. createMessageWrapper and
 * parseMessageWrapper build on formatMessageAsJson and parseJsonMessage. truncateMessage builds on
 * isMessageTooLarge, which builds on getMessageSize. No method keeps state between calls, and each
 * call to the JSON helpers creates its own Gson instance.
 */
package com.evdanex.roadtravel.basiclibrary.network.websocket

import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import java.net.URI
import java.net.URISyntaxException
import java.util.regex.Pattern

/**
 * WebSocket工具类
 * 提供WebSocket相关的工具方法
 */
object WebSocketUtils {
    
    /**
     * Log tag used by the warnings that the two JSON helpers write when Gson fails.
     */
    private const val TAG = "WebSocketUtils"
    
    // WebSocket URL的正则表达式
    private val WS_URL_PATTERN = Pattern.compile(
        "^(ws|wss)://[a-zA-Z0-9.-]+(:[0-9]+)?(/.*)?$",
        Pattern.CASE_INSENSITIVE
    )
    
    /**
     * 验证WebSocket URL是否有效
     */
    fun isValidWebSocketUrl(url: String?): Boolean {
        // Null, empty and whitespace-only input is rejected before the regex runs.
        if (url.isNullOrBlank()) {
            return false
        }
        
        return try {
            val matcher = WS_URL_PATTERN.matcher(url)
            if (!matcher.matches()) {
                return false
            }
            
            // The regex accepts any characters after the first slash, so URI parsing can still
            // throw URISyntaxException (for example on a space in the path), and that case returns
            // false.
            val uri = URI(url)
            // Lowercasing lets upper-case schemes that passed the case-insensitive regex compare
            // equal to ws or wss.
            val scheme = uri.scheme?.lowercase()
            scheme == "ws" || scheme == "wss"
        } catch (e: URISyntaxException) {
            false
        }
    }

    /**
     * 从HTTP URL转换为WebSocket URL
     */
    fun httpToWebSocketUrl(httpUrl: String): String {
        return when {
            httpUrl.startsWith("https://") -> "wss://" + httpUrl.removePrefix("https://")
            httpUrl.startsWith("http://") -> "ws://" + httpUrl.removePrefix("http://")
            else -> httpUrl
        }
    }

    /**
     * 从WebSocket URL转换为HTTP URL
     */
    fun webSocketToHttpUrl(wsUrl: String): String {
        return when {
            wsUrl.startsWith("wss://") -> "https://" + wsUrl.removePrefix("wss://")
            wsUrl.startsWith("ws://") -> "http://" + wsUrl.removePrefix("ws://")
            else -> wsUrl
        }
    }

    /**
     * 格式化消息为JSON字符串
     */
    fun formatMessageAsJson(data: Any): String {
        // If Gson throws, a warning is logged and data.toString() is returned, so callers can
        // receive text that is not JSON.
        return try {
            Gson().toJson(data)
        } catch (e: Exception) {
            Log.w(TAG, "格式化消息为JSON失败: ${e.message}")
            data.toString()
        }
    }

    /**
     * 解析JSON消息
     */
    fun <T> parseJsonMessage(json: String, clazz: Class<T>): T? {
        // Only JsonSyntaxException is turned into null with a warning; any other exception from
        // Gson reaches the caller.
        return try {
            Gson().fromJson(json, clazz)
        } catch (e: JsonSyntaxException) {
            Log.w(TAG, "解析JSON消息失败: ${e.message}")
            null
        }
    }

    /**
     * 检查消息是否为JSON格式
     */
    fun isJsonMessage(message: String): Boolean {
        if (message.isBlank()) {
            return false
        }

        // Only the first and last non-whitespace characters are checked, not the content, so {x}
        // returns true while a bare JSON number such as 42 returns false.
        val trimmed = message.trim()
        return (trimmed.startsWith("{") && trimmed.endsWith("}")) ||
                (trimmed.startsWith("[") && trimmed.endsWith("]"))
    }

    /**
     * 获取关闭状态码的描述
     */
    fun getCloseCodeDescription(code: Int): String {
        // Codes and their texts follow the standard WebSocket close codes; 1004 is not mapped and,
        // like any other unmapped value, gives the unknown-code text with the number appended.
        return when (code) {
            1000 -> "正常关闭"
            1001 -> "端点离开"
            1002 -> "协议错误"
            1003 -> "不支持的数据类型"
            1005 -> "未收到状态码"
            1006 -> "异常关闭"
            1007 -> "无效的帧载荷数据"
            1008 -> "策略违规"
            1009 -> "消息过大"
            1010 -> "强制扩展"
            1011 -> "服务器内部错误"
            1012 -> "服务重启"
            1013 -> "稍后重试"
            1014 -> "网关错误"
            1015 -> "TLS握手失败"
            else -> "未知错误码: $code"
        }
    }

    /**
     * 生成唯一的客户端ID
     */
    fun generateClientId(prefix: String = "ws_client"): String {
        // Joins the prefix, the current time in milliseconds and a random integer from 0 to 9999
        // with underscores, so two calls in the same millisecond differ only in that random part.
        return "${prefix}_${System.currentTimeMillis()}_${(Math.random() * 10000).toInt()}"
    }

    /**
     * 获取消息大小（字节）
     */
    fun getMessageSize(message: String): Int {
        // Counts encoded UTF-8 bytes, not characters: 你好 has length 2 but gives 6.
        return message.toByteArray(Charsets.UTF_8).size
    }

    /**
     * 检查消息是否过大
     */
    fun isMessageTooLarge(message: String, maxSize: Long): Boolean {
        // The comparison is strict, so a message of exactly maxSize bytes is not too large.
        return getMessageSize(message) > maxSize
    }

    /**
     * 截断消息到指定大小
     */
    fun truncateMessage(message: String, maxSize: Long): String {
        // Messages within the limit are returned unchanged, without the trailing dots.
        if (!isMessageTooLarge(message, maxSize)) {
            return message
        }

        val bytes = message.toByteArray(Charsets.UTF_8)
        // At most maxSize minus 3 bytes are kept, and the three ASCII dots add three bytes, so the
        // result stays within maxSize bytes.
        var cut = maxSize.toInt() - 3 // 为"..."留空间

        // 确保不会截断UTF-8字符的中间
        while (cut > 0 && (bytes[cut].toInt() and 0xC0) == 0x80) cut--
        val truncatedBytes = bytes.copyOf(cut)
        val truncated = String(truncatedBytes, Charsets.UTF_8)
        // The cut is moved back to the start of a UTF-8 character, so every kept character is
        // whole. For a 12-byte ASCII message and maxSize 10, 7 characters plus "..." are returned.

        return truncated + "..."
    }

    /**
     * 格式化消息大小显示
     */
    fun formatByteSize(bytes: Long): String {
        // Each unit divides by a power of 1024 with integer division, so values round down: 1536
        // gives 1KB and 1048575 gives 1023KB.
        return when {
            bytes < 1024 -> "${bytes}B"
            bytes < 1024 * 1024 -> "${bytes / 1024}KB"
            bytes < 1024 * 1024 * 1024 -> "${bytes / (1024 * 1024)}MB"
            else -> "${bytes / (1024 * 1024 * 1024)}GB"
        }
    }

    /**
     * 创建标准消息包装器
     */
    fun createMessageWrapper(
        type: String,
        data: Any,
        id: String? = null
    ): String {
        // The map always holds type, data and a millisecond timestamp taken at call time.
        val wrapper = mutableMapOf<String, Any>(
            "type" to type,
            "data" to data,
            "timestamp" to System.currentTimeMillis()
        )

        // The id entry is added only when id is non-null, so it is left out of the JSON instead of
        // being written as null.
        if (id != null) {
            wrapper["id"] = id
        }

        // Encoding goes through formatMessageAsJson, so if Gson fails the result is the map's
        // toString text rather than JSON.
        return formatMessageAsJson(wrapper)
    }

    /**
     * 解析标准消息包装器
     */
    fun parseMessageWrapper(json: String): MessageWrapper? {
        // Parsing goes through parseJsonMessage with the MessageWrapper class, so malformed JSON
        // yields null.
        return parseJsonMessage(json, MessageWrapper::class.java)
    }

    /**
     * 检查连接状态是否为正常关闭
     */
    fun isNormalClosure(code: Int): Boolean {
        // Only the NORMAL_CLOSURE and GOING_AWAY constants of WebSocketCloseCodes count as normal.
        return code == WebSocketCloseCodes.NORMAL_CLOSURE || code == WebSocketCloseCodes.GOING_AWAY
    }

    /**
     * 检查是否应该重连
     */
    fun shouldReconnectOnClose(code: Int): Boolean {
        // Reconnection is refused for the two normal-closure codes and for POLICY_VIOLATION; every
        // other code, including unknown ones, returns true.
        return when (code) {
            WebSocketCloseCodes.NORMAL_CLOSURE -> false // 正常关闭，不重连
            WebSocketCloseCodes.GOING_AWAY -> false // 端点离开，不重连
            WebSocketCloseCodes.POLICY_VIOLATION -> false // 策略违规，不重连
            else -> true
        }
    }
}
