/*
 * Suspending and Flow helpers for WebSocket clients and the manager. connectSuspend,
 * sendAndWaitForResponse and waitForState each turn a callback, message stream or state stream
 * into a suspending call that returns a Boolean or String?, or false/null on timeout.
 * createAndConnect builds on connectSuspend. The Flow operators and JSON filters work on the
 * client's message stream. launchWebSocketOperation runs a block that logs errors but still passes
 * cancellation through.
 */
package com.evdanex.roadtravel.basiclibrary.network.websocket

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import java.io.StringReader
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.math.pow
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.flow.take

// ==================== WebSocket扩展函数 ====================

/**
 * 连接WebSocket并等待连接结果
 */
suspend fun WebSocketClient.connectSuspend(): Boolean = withContext(Dispatchers.IO) {
    // Only the first complete() counts, so a later state change cannot overwrite the result.
    val deferred = CompletableDeferred<Boolean>()
    val listener = object : WebSocketStateListener {
        override fun onStateChanged(oldState: WebSocketState, newState: WebSocketState) {
            when (newState) {
                WebSocketState.CONNECTED -> {
                    // The listener removes itself at the first CONNECTED, ERROR or DISCONNECTED
                    // state, so each call reacts to one outcome only.
                    removeStateListener(this)
                    deferred.complete(true)
                }
                WebSocketState.ERROR, WebSocketState.DISCONNECTED -> {
                    removeStateListener(this)
                    deferred.complete(false)
                }
                else -> {}
            }
        }
    }
    
    // The listener is registered before connect() so a state change that happens quickly is not
    // missed.
    addStateListener(listener)
    connect()
    
    try {
        withTimeout(30000) { // 30秒超时
            deferred.await()
        }
    } catch (e: TimeoutCancellationException) {
        // On timeout the listener was never removed by a state change, so it is removed here.
        removeStateListener(listener)
        false
    }
}

/**
 * 发送消息并等待响应（基于消息ID或特定格式）
 */
suspend fun WebSocketClient.sendAndWaitForResponse(
    message: String,
    timeout: Long = 10000, // 10秒超时
    responseFilter: (String) -> Boolean = { true }
): String? = withContext(Dispatchers.IO) {
    // Filled by the first message that passes responseFilter, or with null when sending fails.
    val deferred = CompletableDeferred<String?>()
    
    // 创建消息监听Job
    val job = messageFlow
        .filter(responseFilter)
        .take(1)
        .onEach { response ->
            deferred.complete(response)
        }
        .launchIn(this)
    
    // 发送消息
    val sent = sendMessage(message)
    // The collector is started before sending so that a fast reply is not lost. If sending fails,
    // null is returned without waiting for the timeout.
    if (!sent) {
        job.cancel()
        deferred.complete(null)
    }
    
    try {
        withTimeout(timeout) {
            deferred.await()
        }
    } catch (e: TimeoutCancellationException) {
        // Stops the collector that is still waiting, so withContext can finish and return null.
        job.cancel()
        null
    }
}

/**
 * 监听WebSocket状态变化的Flow
 */
fun WebSocketClient.stateChanges(): Flow<WebSocketState> = stateFlow

/**
 * 等待WebSocket达到特定状态
 */
suspend fun WebSocketClient.waitForState(
    targetState: WebSocketState,
    timeout: Long = 30000
): Boolean = withContext(Dispatchers.IO) {
    // Returns at once if the client is already in the target state.
    if (currentState == targetState) return@withContext true
    
    try {
        withTimeout(timeout) {
            stateChanges()
                .filter { it == targetState }
                .take(1)
                .collect()
            // Reached only after a matching state has been collected.
            true
        }
    } catch (e: TimeoutCancellationException) {
        false
    }
}

/**
 * 安全发送消息（失败时延迟重试）
 */
suspend fun WebSocketClient.sendMessageSafely(
    message: String,
    maxRetries: Int = 3,
    retryDelay: Long = 1000L
): Boolean = withContext(Dispatchers.IO) {
    // With the defaults there are up to 3 attempts and 2 one-second delays. An attempt is skipped
    // if canSendMessage() is false. With maxRetries 0 the call returns false at once.
    repeat(maxRetries) { attempt ->
        if (currentState.canSendMessage()) {
            val success = sendMessage(message)
            if (success) return@withContext true
        }
        
        // No delay follows the last attempt.
        if (attempt < maxRetries - 1) {
            delay(retryDelay)
        }
    }
    false
}

/**
 * 创建并等待连接的WebSocket客户端
 */
suspend fun WebSocketManager.createAndConnect(
    key: String,
    config: WebSocketConfig
): WebSocketClient? = withContext(Dispatchers.IO) {
    val client = createClient(key, config)
    val connected = client.connectSuspend()
    // Returns null on a failed connection or on the 30-second timeout.
    if (connected) client else null
}

/**
 * 批量发送消息到所有客户端
 */
suspend fun WebSocketManager.broadcastMessage(
    message: String,
    excludeKeys: Set<String> = emptySet()
): Map<String, Boolean> = withContext(Dispatchers.IO) {
    val results = mutableMapOf<String, Boolean>()
    // Sends one at a time. Excluded keys are left out of the result map.
    getAllClients().forEach { (key, client) ->
        if (key !in excludeKeys) {
            results[key] = client.sendMessage(message)
        }
    }
    results
}

/**
 * WebSocket消息处理扩展 - 添加超时处理
 */
fun <T> Flow<T>.timeoutAfter(timeoutMs: Long): Flow<T> = flow {
    // The timeout covers the whole collection, not each element. When it expires, the collector
    // receives TimeoutCancellationException.
    withTimeout(timeoutMs) {
        collect { value ->
            emit(value)
        }
    }
}

/**
 * WebSocket消息处理扩展 - 添加重试逻辑
 */
fun <T> Flow<T>.retryWithDelay(
    maxRetries: Int,
    delayMs: Long = 1000,
    backoffMultiplier: Double = 2.0
): Flow<T> = retryWhen { cause, attempt ->
    if (attempt < maxRetries) {
        // attempt starts at 0, so the defaults wait 1000, 2000, then 4000 ms. After maxRetries the
        // original exception is rethrown.
        delay((delayMs * backoffMultiplier.pow(attempt.toDouble())).toLong())
        true
    } else {
        false
    }
}

/**
 * WebSocket协程作用域扩展
 */
fun CoroutineScope.launchWebSocketOperation(
    context: CoroutineContext = Dispatchers.IO,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    block: suspend CoroutineScope.() -> Unit
): Job = launch(context + SupervisorJob(), start) {
    // The added SupervisorJob becomes the parent, so cancelling the receiver scope does not cancel
    // this job.
    try {
        block()
    } catch (e: CancellationException) {
        // Cancellation, including timeouts, is rethrown and not logged.
        throw e
    } catch (e: Exception) {
        Log.e("WebSocketExtensions", "WebSocket操作异常", e)
    }
}

/**
 * WebSocket配置DSL
 */
fun webSocketConfig(block: WebSocketClientBuilder.() -> Unit): WebSocketConfig {
    // Applies the DSL block to a new builder, then builds the config.
    return WebSocketClientBuilder().apply(block).build()
}

// ==================== 其他扩展函数 ====================

/**
 * 过滤非空JSON消息
 */
fun Flow<String>.filterJsonMessages(): Flow<String> = this.filter { message ->
    val trimmed = message.trim()
    (trimmed.startsWith("{") && trimmed.endsWith("}")) ||
    (trimmed.startsWith("[") && trimmed.endsWith("]"))
}

/**
 * 过滤特定类型的消息
 */
fun Flow<String>.filterMessageType(type: String): Flow<String> = this.mapNotNull { message ->
    if (message.contains("\"type\"") && message.contains(type)) {
        // Matches on substrings only: type "chat" matches any message that has a "type" key and
        // "chat" anywhere in it.
        message
    } else {
        null
    }
}

/**
 * 提取消息数据部分
 */
inline fun <reified T> Flow<String>.extractMessageData(): Flow<T> = this.mapNotNull { message ->
    try {
        // 示例：从 {"data": {...}} 中提取 {...}
        val dataIndex = message.indexOf("\"data\"")
        // Example: for {"data":{"a":1},"id":2}, dataStart is the brace after "data" and dataEnd is
        // the final brace. The substring is {"a":1},"id":2} and the reader parses only {"a":1}.
        if (dataIndex != -1) {
            // The first "{" after the key is used, so a data value that is an array or primitive
            // takes a later brace or none.
            val dataStart = message.indexOf("{", dataIndex)
            if (dataStart != -1) {
                val dataEnd = message.lastIndexOf("}")
                if (dataEnd != -1) {
                    // 只读 data 这一个 JSON 值，外层对象的 "}" 不算在内
                    val data = JsonParser.parseReader(JsonReader(StringReader(message.substring(dataStart, dataEnd + 1))))
                    // 转换为T类型
                    if (T::class == String::class) data.toString() as T else Gson().fromJson(data, T::class.java)
                } else null
            } else null
        } else null
    } catch (e: Exception) {
        // Any parse or conversion error drops the message instead of ending the flow.
        null
    }
}
