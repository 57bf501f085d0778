/*
 * Wraps one OkHttp WebSocket at a time and adds connection state tracking, optional heartbeats,
 * automatic reconnects and a flow of incoming text messages. connect() marks the state CONNECTING,
 * starts a coroutine that drains a fresh channel into messageFlow, and opens the socket with
 * internalListener. The listener's callbacks update the state, start the heartbeat on open, send
 * text frames into the channel, and on close or failure clean up and may schedule a delayed
 * reconnect. The webSocket field is the shared marker of which socket is current: cleanup() nulls
 * it, so later callbacks from an older socket skip state changes and reconnects.
 */
package com.evdanex.roadtravel.basiclibrary.network.websocket

import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okio.ByteString

class WebSocketClient(
    private val config: WebSocketConfig,
    private val okHttpClient: OkHttpClient
) {

    companion object {
        private const val TAG = "WebSocketClient"
    }

    // 状态管理器
    private val stateManager = WebSocketStateManager()

    // WebSocket实例
    private var webSocket: WebSocket? = null

    // 协程作用域
    private val scope = CoroutineScope(Dispatchers.IO.limitedParallelism(1) + SupervisorJob())

    // 重连相关
    private val retryCount = AtomicInteger(0)
    private val isReconnecting = AtomicBoolean(false)
    /**
     * Holds the pending delayed reconnect; stopReconnect() cancels it, and close() calls
     * stopReconnect() first.
     */
    private var reconnectJob: Job? = null

    // 心跳相关
    private var heartbeatJob: Job? = null
    /**
     * Counts failed heartbeat sends since the last heartbeat response or heartbeat restart. A
     * successful send does not reset it.
     */
    private val heartbeatFailureCount = AtomicInteger(0)

    // 消息流
    private val _messageFlow = MutableSharedFlow<String>()
    /**
     * Has no replay or buffer, so emit() waits for every current subscriber, and a message sent
     * while nobody collects is lost. Only text frames that are not heartbeat responses get here.
     */
    val messageFlow: SharedFlow<String> = _messageFlow.asSharedFlow()

    // 消息队列（用于临时存储消息），每次启动消息处理器时重建
    @Volatile
    private var messageQueue = Channel<String>(Channel.UNLIMITED)

    // 监听器
    private var listener: WebSocketListener? = null

    /**
     * 当前状态
     */
    val currentState: WebSocketState
        get() = stateManager.getCurrentState()

    /**
     * 状态流
     */
    val stateFlow: StateFlow<WebSocketState>
        get() = stateManager.currentState

    /**
     * 设置消息监听器
     */
    fun setListener(listener: WebSocketListener?) {
        this.listener = listener
    }

    /**
     * 连接WebSocket
     */
    fun connect() {
        // Repeated connect() calls while connecting or connected are ignored, so only one socket
        // is opened. RECONNECTING (a scheduled reconnect) may connect.
        if (stateManager.getCurrentState() == WebSocketState.CONNECTING ||
            stateManager.getCurrentState().isConnected()
        ) {
            log("WebSocket已连接或正在连接中")
            return
        }

        log("开始连接WebSocket: ${config.url}")
        // Setting CONNECTING before the socket exists makes later connect() calls return early
        // until onOpen or onFailure changes the state.
        stateManager.updateState(WebSocketState.CONNECTING, "开始连接")

        // 启动消息处理协程
        startMessageProcessor()

        try {
            val request = buildRequest()
            // newWebSocket returns at once. Success or failure arrives later through
            // internalListener.onOpen or onFailure.
            webSocket = okHttpClient.newWebSocket(request, internalListener)
        } catch (e: Exception) {
            log("创建WebSocket连接失败: ${e.message}")
            // This path does not go through internalListener, so no reconnect is scheduled for a
            // bad URL or a request build error.
            stateManager.updateState(WebSocketState.ERROR, "创建连接失败: ${e.message}")
        }
    }

    /**
     * 发送文本消息
     */
    fun sendMessage(message: String): Boolean {
        val ws = webSocket
        if (ws == null || !stateManager.getCurrentState().canSendMessage()) {
            log("无法发送消息: WebSocket未连接")
            return false
        }

        return try {
            // true only means OkHttp queued the frame, not that the server received it. false is
            // returned when the socket is closing or closed, or when its outgoing buffer is full.
            val success = ws.send(message)
            if (success) {
                log("发送消息成功: $message")
            } else {
                log("发送消息失败: 队列已满")
            }
            success
        } catch (e: Exception) {
            log("发送消息异常: ${e.message}")
            // Exceptions become false, so the heartbeat loop counts them as failed sends.
            false
        }
    }

    /**
     * 发送二进制消息
     */
    fun sendMessage(bytes: ByteString): Boolean {
        val ws = webSocket
        if (ws == null || !stateManager.getCurrentState().canSendMessage()) {
            log("无法发送二进制消息: WebSocket未连接")
            return false
        }

        return try {
            val success = ws.send(bytes)
            if (success) {
                log("发送二进制消息成功: ${bytes.size} bytes")
            } else {
                log("发送二进制消息失败: 队列已满")
            }
            success
        } catch (e: Exception) {
            log("发送二进制消息异常: ${e.message}")
            false
        }
    }

    /**
     * 关闭连接
     */
    fun close(code: Int = WebSocketCloseCodes.NORMAL_CLOSURE, reason: String = "正常关闭") {
        log("关闭WebSocket连接: code=$code, reason=$reason")

        stopReconnect()
        // OkHttp's later onClosed for this socket will find webSocket already nulled by cleanup(),
        // so it is treated as stale and never schedules a reconnect.
        webSocket?.close(code, reason)
        cleanup()

        // DISCONNECTED is set last, after cleanup, so observers see it after the heartbeat and
        // reconnect jobs are already stopped.
        stateManager.updateState(WebSocketState.DISCONNECTED, "主动关闭连接")
    }

    /**
     * 销毁客户端
     */
    fun destroy() {
        log("销毁WebSocket客户端")
        close()
        // After this, coroutines launched on scope never run. A later connect() could still open a
        // socket, but no processor, heartbeat or reconnect would run for it.
        scope.cancel()
        stateManager.reset()
    }

    /**
     * 构建请求
     */
    private fun buildRequest(): Request {
        // An invalid config.url throws here, and connect() catches it.
        val requestBuilder = Request.Builder()
            .url(config.url)

        // 添加自定义请求头
        config.headers.forEach { (key, value) ->
            requestBuilder.header(key, value)
        }

        return requestBuilder.build()
    }

    /**
     * 启动消息处理器
     */
    private fun startMessageProcessor() {
        // 清理时旧队列已关闭，重连后需使用新队列
        messageQueue.close()
        // Closing the old channel lets the previous consumer loop finish once it has emitted what
        // was already buffered. Only the new channel receives frames from here on.
        val queue = Channel<String>(Channel.UNLIMITED)
        messageQueue = queue
        scope.launch {
            for (message in queue) {
                try {
                    // Each emit waits for the flow's subscribers before the next message is taken,
                    // so a slow collector delays delivery but never drops queued messages.
                    _messageFlow.emit(message)
                } catch (e: Exception) {
                    log("消息处理失败: ${e.message}")
                }
            }
        }
    }

    /**
     * 启动心跳检测
     */
    private fun startHeartbeat() {
        if (!config.heartbeatConfig.enabled || !config.heartbeatConfig.validate()) {
            return
        }

        // Cancels any earlier loop and resets the failure count, so only one heartbeat loop runs
        // at a time.
        stopHeartbeat()
        heartbeatJob = scope.launch {
            while (isActive && stateManager.getCurrentState().isConnected()) {
                // The first heartbeat goes out one interval after onOpen, not right away.
                delay(config.heartbeatConfig.interval)

                if (stateManager.getCurrentState().isConnected()) {
                    // Uses the public sendMessage, so a heartbeat also fails when the state does
                    // not allow sending.
                    val sent = sendMessage(config.heartbeatConfig.message)
                    if (!sent) {
                        val failureCount = heartbeatFailureCount.incrementAndGet()
                        log("心跳发送失败，失败次数: $failureCount")

                        // Example: with maxFailureCount 3, the third failed send with no heartbeat
                        // response in between closes the socket.
                        if (failureCount >= config.heartbeatConfig.maxFailureCount) {
                            log("心跳失败次数超过限制，关闭连接")
                            // close() nulls webSocket and stops reconnects, so a heartbeat failure
                            // ends in DISCONNECTED with no automatic reconnect. close() also
                            // cancels this job, and break ends the loop right away.
                            close(WebSocketCloseCodes.GOING_AWAY, "心跳失败")
                            break
                        }
                    }
                }
            }
        }
    }

    /**
     * 停止心跳
     */
    private fun stopHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = null
        heartbeatFailureCount.set(0)
    }

    /**
     * 检查是否为心跳响应
     */
    private fun isHeartbeatResponse(message: String): Boolean {
        // 这里可以根据实际协议来判断心跳响应
        return message == "pong" || message == config.heartbeatConfig.message
    }

    /**
     * 处理心跳响应
     */
    private fun handleHeartbeatResponse() {
        // Called for "pong" and also for an echo of the heartbeat message itself. Such frames
        // never reach messageFlow or the listener.
        heartbeatFailureCount.set(0)
        log("收到心跳响应")
    }

    /**
     * 判断是否应该重连
     */
    private fun shouldReconnectOnClose(code: Int): Boolean {
        // Any code other than NORMAL_CLOSURE triggers a reconnect when auto-reconnect is enabled.
        return config.enableAutoReconnect && code != WebSocketCloseCodes.NORMAL_CLOSURE
    }

    /**
     * 安排重连
     */
    private fun scheduleReconnect() {
        // Stops a second reconnect from being scheduled while one is still pending.
        if (!config.enableAutoReconnect || isReconnecting.get()) {
            return
        }

        val currentRetryCount = retryCount.get()
        if (!config.reconnectConfig.shouldRetry(currentRetryCount)) {
            log("重连次数已达上限，停止重连")
            stateManager.updateState(WebSocketState.DISCONNECTED, "重连次数超限")
            return
        }

        isReconnecting.set(true)
        stateManager.updateState(WebSocketState.RECONNECTING, "准备重连")

        // The delay is computed from the count before it is incremented, so the first reconnect
        // uses calculateDelay(0).
        val delay = config.reconnectConfig.calculateDelay(currentRetryCount)
        log("安排重连，延迟: ${delay}ms，重连次数: ${currentRetryCount + 1}")

        reconnectJob = scope.launch {
            delay(delay)
            // stopReconnect() clears the flag first, so a job that has already finished its delay
            // does not reconnect after a close.
            if (isActive && isReconnecting.get()) {
                retryCount.incrementAndGet()
                log("开始第${retryCount.get()}次重连")
                // If this attempt fails, onFailure calls cleanup(), which clears isReconnecting,
                // and then scheduleReconnect runs again with the higher retryCount.
                connect()
            }
        }
    }

    /**
     * 停止重连
     */
    private fun stopReconnect() {
        // The flag is cleared before the job is cancelled, which the isReconnecting check in the
        // reconnect job relies on.
        isReconnecting.set(false)
        reconnectJob?.cancel()
        reconnectJob = null
    }

    /**
     * 清理资源
     */
    private fun cleanup() {
        stopHeartbeat()
        stopReconnect()
        // Once the channel is closed, trySend from a late onMessage fails without throwing, so
        // that text reaches only the listener.
        messageQueue.close()
        webSocket = null
    }

    /**
     * 内部WebSocket监听器
     */
    private val internalListener = object : okhttp3.WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            log("WebSocket连接已打开")
            stateManager.updateState(WebSocketState.CONNECTED, "连接成功")
            // A successful open resets the backoff, so the next drop starts again from
            // calculateDelay(0).
            retryCount.set(0)
            isReconnecting.set(false)

            // 启动心跳
            startHeartbeat()

            listener?.onOpen(webSocket, response)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            log("收到文本消息: $text")

            // 检查是否为心跳响应
            if (isHeartbeatResponse(text)) {
                handleHeartbeatResponse()
                return
            }

            // 发送到消息流
            messageQueue.trySend(text)

            // trySend never waits on an UNLIMITED channel, so the callback thread is not blocked
            // by slow flow collectors.
            listener?.onMessage(webSocket, text)
        }

        // Binary frames skip the heartbeat check and messageFlow and go only to the listener.
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            log("收到二进制消息: ${bytes.size} bytes")
            listener?.onMessage(webSocket, bytes)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            log("WebSocket正在关闭: code=$code, reason=$reason")
            // Only the current socket changes the state. A stale socket still gets the close reply
            // and the listener callback.
            if (webSocket === this@WebSocketClient.webSocket) {
                stateManager.updateState(WebSocketState.CLOSING, "服务器请求关闭: $reason")
            }
            // 回应服务器的关闭帧，onClosed 随后到达并按需重连
            webSocket.close(WebSocketCloseCodes.NORMAL_CLOSURE, null)
            listener?.onClosing(webSocket, code, reason)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            log("WebSocket已关闭: code=$code, reason=$reason")
            // A socket that is no longer the current one was already cleaned up by close().
            if (webSocket !== this@WebSocketClient.webSocket) {
                listener?.onClosed(webSocket, code, reason)
                return
            }
            // After cleanup, scheduleReconnect may move the state on to RECONNECTING, or to
            // DISCONNECTED if the retry limit is reached.
            stateManager.updateState(WebSocketState.CLOSED, "连接已关闭: $reason")
            cleanup()

            // 如果需要重连
            if (shouldReconnectOnClose(code)) {
                scheduleReconnect()
            }

            listener?.onClosed(webSocket, code, reason)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            log("WebSocket连接失败: ${t.message}")
            // A socket that is no longer the current one was already cleaned up by close().
            if (webSocket !== this@WebSocketClient.webSocket) {
                listener?.onFailure(webSocket, t, response)
                return
            }
            stateManager.updateState(WebSocketState.ERROR, "连接失败: ${t.message}")
            cleanup()

            // 如果需要重连
            if (config.enableAutoReconnect) {
                // Unlike onClosed, a failure reconnects whatever the cause, as long as
                // auto-reconnect is enabled.
                scheduleReconnect()
            }

            listener?.onFailure(webSocket, t, response)
        }
    }

    /**
     * 手动重连
     */
    fun reconnect() {
        log("手动重连WebSocket")
        close(WebSocketCloseCodes.NORMAL_CLOSURE, "手动重连")
        // The count is reset after close() so a manual reconnect gets the full retry budget again.
        retryCount.set(0)
        scope.launch {
            // This job is not stored in reconnectJob, so a close() during the wait does not stop
            // it; only destroy() cancelling the scope does.
            delay(1000) // 稍等一下再重连
            connect()
        }
    }

    /**
     * 检查连接状态
     */
    fun isConnected(): Boolean = stateManager.getCurrentState().isConnected()

    /**
     * 检查是否正在连接
     */
    fun isConnecting(): Boolean = stateManager.getCurrentState().isConnecting()

    /**
     * 获取重连次数
     */
    fun getRetryCount(): Int = retryCount.get()

    /**
     * 添加状态监听器
     */
    fun addStateListener(listener: WebSocketStateListener) {
        // Registration is delegated to stateManager, which makes the state change calls.
        stateManager.addStateListener(listener)
    }

    /**
     * 移除状态监听器
     */
    fun removeStateListener(listener: WebSocketStateListener) {
        stateManager.removeStateListener(listener)
    }

    private fun log(message: String) {
        // Message text and URLs are logged only when config.enableLogging is set.
        if (config.enableLogging) {
            Log.d(TAG, message)
        }
    }
}
