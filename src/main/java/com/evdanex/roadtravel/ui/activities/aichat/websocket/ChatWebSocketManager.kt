/*
 * Keeps one process-wide chat WebSocket connection and republishes its traffic as flows. connect
 * builds a ws or wss URL and headers from the stored access token, registers a client with the
 * shared network manager, and starts two coroutines that forward the client's raw messages and
 * socket states into this class's flows. Callers observe connectionState, messageFlow and
 * errorFlow. sendMessage goes ahead only once the mirrored state is CONNECTED, so connect must run
 * first. Failures are not thrown to callers; they are logged and emitted as text on errorFlow.
 */
package com.evdanex.roadtravel.ui.activities.aichat.websocket

import android.content.Context
import com.google.gson.Gson
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.network.NetworkManager
import com.evdanex.roadtravel.basiclibrary.network.config.NetworkConfig
import com.evdanex.roadtravel.basiclibrary.network.websocket.WebSocketClient
import com.evdanex.roadtravel.basiclibrary.network.websocket.WebSocketConfig
import com.evdanex.roadtravel.basiclibrary.network.websocket.WebSocketState
import com.evdanex.roadtravel.ui.activities.aichat.models.ChatWebSocketRequest
import com.evdanex.roadtravel.ui.activities.aichat.models.ChatWebSocketResponse
import com.evdanex.roadtravel.ui.activities.aichat.models.EnhancedWebSocketHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 聊天WebSocket管理器
 * 实现聊天功能的WebSocket通信
 */
class ChatWebSocketManager private constructor(private val context: Context) {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the whole scope, so later
     * connect and send calls can still launch; all work runs on the IO dispatcher.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val dataStoreRepository = DataStoreRepository.getInstance()
    private val gson = Gson()

    // WebSocket客户端
    private var webSocketClient: WebSocketClient? = null

    // 当前客户端的消息与状态监听任务
    private var messageCollectorJob: Job? = null
    /**
     * Both jobs are kept so a repeated connect can cancel the previous client's collectors before
     * starting new ones, which stops two clients from feeding the same flows.
     */
    private var stateCollectorJob: Job? = null

    // 连接状态
    private val _connectionState = MutableStateFlow(ChatConnectionState.DISCONNECTED)
    /**
     * Starts as DISCONNECTED and is then driven by the client's state collector, by the connect
     * failure path and by disconnect.
     */
    val connectionState: StateFlow<ChatConnectionState> = _connectionState.asStateFlow()

    // 消息流
    private val _messageFlow = MutableSharedFlow<ChatWebSocketResponse>()
    /**
     * With no replay and no buffer, emit suspends until every current subscriber has taken the
     * value, and a value emitted while nobody is collecting is dropped.
     */
    val messageFlow: SharedFlow<ChatWebSocketResponse> = _messageFlow.asSharedFlow()

    // 错误流
    private val _errorFlow = MutableSharedFlow<String>()
    /**
     * Same delivery rules as messageFlow; carries human-readable failure texts from connect, send,
     * disconnect and parsing.
     */
    val errorFlow: SharedFlow<String> = _errorFlow.asSharedFlow()

    companion object {
        private const val TAG = "ChatWebSocketManager"
        // Using one fixed key means the network manager holds at most one chat client entry under
        // it, and destroy can remove it by the same key.
        private const val CLIENT_KEY = "chat_websocket"

        // Double-checked locking: the volatile read avoids taking the lock once set, and the
        // second check inside synchronized stops two threads from both creating an instance.
        @Volatile
        private var INSTANCE: ChatWebSocketManager? = null

        fun getInstance(context: Context): ChatWebSocketManager {
            return INSTANCE ?: synchronized(this) {
                // Only the application context is kept, so the singleton does not hold an
                // Activity; the context from the first call wins and later ones are ignored.
                INSTANCE ?: ChatWebSocketManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }

    /**
     * 连接WebSocket
     */
    fun connect() {
        scope.launch {
            try {
                LogManager.d(TAG, "开始连接聊天WebSocket")
                // Set before the suspending URL and token reads so observers see progress at once.
                _connectionState.value = ChatConnectionState.CONNECTING

                // 构建WebSocket URL
                val wsUrl = buildWebSocketUrl()
                // Only the part before "?token=" is logged, so the token itself is not written to
                // the log.
                LogManager.d(TAG, "WebSocket URL: ${wsUrl.substringBefore("?token=")}")

                // 获取访问令牌
                val accessToken = dataStoreRepository.getWeChatAccessToken()

                // 创建WebSocket配置
                val config = WebSocketConfig(
                    url = wsUrl,
                    headers = mapOf(
                        "User-Agent" to "RoadTravel-App/1.0 (Android) WebSocket/1.0",
                        "token" to accessToken // 头部也添加token
                    ),
                )

                // 创建WebSocket客户端
                val webSocketManager = NetworkManager.getWebSocketManager(context)
                // The client is registered under CLIENT_KEY, and destroy() removes it by the same
                // key. A connect() running at the same time may replace the field before the
                // collector below starts, so it reads this call's own client.
                val client = webSocketManager.createClient(CLIENT_KEY, config)
                webSocketClient = client

                // 监听消息
                messageCollectorJob?.cancel()
                // collect suspends for as long as the client emits, so it runs in its own
                // coroutine; it reads the local client rather than the field.
                messageCollectorJob = scope.launch {
                    client.messageFlow.collect { message ->
                        handleWebSocketMessage(message)
                    }
                }

                // 监听连接状态
                stateCollectorJob?.cancel()
                stateCollectorJob = scope.launch {
                    // CONNECTING and RECONNECTING both map to CONNECTING, and DISCONNECTED and
                    // CLOSED both map to DISCONNECTED; any other state is only logged and leaves
                    // the previous value in place.
                    client.stateFlow.collect { state ->
                        when (state) {
                            WebSocketState.CONNECTED -> {
                                _connectionState.value = ChatConnectionState.CONNECTED
                                LogManager.d(TAG, "聊天WebSocket连接成功")
                            }
                            WebSocketState.DISCONNECTED, WebSocketState.CLOSED -> {
                                _connectionState.value = ChatConnectionState.DISCONNECTED
                                LogManager.d(TAG, "聊天WebSocket已断开")
                            }
                            WebSocketState.CONNECTING, WebSocketState.RECONNECTING -> {
                                _connectionState.value = ChatConnectionState.CONNECTING
                                LogManager.d(TAG, "聊天WebSocket连接中...")
                            }
                            WebSocketState.ERROR -> {
                                _connectionState.value = ChatConnectionState.ERROR
                                LogManager.e(TAG, "聊天WebSocket连接错误")
                            }
                            else -> {
                                LogManager.d(TAG, "WebSocket状态: $state")
                            }
                        }
                    }
                }

                // 连接WebSocket
                webSocketClient?.connect()
            } catch (e: Exception) {
                // Reached when URL building, the token read, client creation or the connect call
                // throws; the state becomes ERROR and the field is cleared so sendMessage finds no
                // client.
                LogManager.e(TAG, "连接聊天WebSocket失败", e)
                _connectionState.value = ChatConnectionState.ERROR
                _errorFlow.emit("连接失败: ${e.message}")
                webSocketClient = null
            }
        }
    }

    /**
     * 断开WebSocket连接
     */
    fun disconnect() {
        scope.launch {
            try {
                LogManager.d(TAG, "断开聊天WebSocket连接")
                // The client's own state change after close may also reach the collector and set
                // DISCONNECTED; the assignment below sets it directly in any case.
                webSocketClient?.close()
                webSocketClient = null
                _connectionState.value = ChatConnectionState.DISCONNECTED
            } catch (e: Exception) {
                LogManager.e(TAG, "断开WebSocket连接失败", e)
                _errorFlow.emit("断开连接失败: ${e.message}")
            }
        }
    }

    /**
     * 发送消息
     */
    fun sendMessage(
        text: String,
        contextId: String = "",
        chatType: String = "",
        sceneId: Int = 0,
        hotelId: Int = 0,
        planId: Int = 0,
        url: String = "",
        force: Int = 0
    ) {
        scope.launch {
            try {
                // The gate is the mirrored state, not the client; for example a message sent while
                // the state is CONNECTING is rejected with an error, not queued.
                if (_connectionState.value != ChatConnectionState.CONNECTED) {
                    LogManager.w(TAG, "WebSocket未连接，当前状态: ${_connectionState.value}")
                    _errorFlow.emit("WebSocket未连接，无法发送消息")
                    return@launch
                }
                
                // A local copy means the null check and the send use the same reference even if
                // connect or disconnect replaces the field meanwhile.
                val client = webSocketClient
                if (client == null) {
                    LogManager.e(TAG, "WebSocket客户端为空")
                    _errorFlow.emit("WebSocket客户端未初始化")
                    return@launch
                }

                // 构建请求体
                val request = ChatWebSocketRequest(
                    zoneId = dataStoreRepository.getInitZoneId(),
                    location = dataStoreRepository.getInitZoneName(),
                    contextId = contextId,
                    url = url,
                    force = force,
                    chatType = chatType,
                    sceneId = sceneId,
                    hotelId = hotelId,
                    planId = planId,
                    text = text
                )

                val requestJson = gson.toJson(request)
                LogManager.d(TAG, "发送聊天消息: $requestJson")

                // 发送消息
                val success = client.sendMessage(requestJson)

                // A false result is reported on errorFlow and is not retried.
                if (success) {
                    LogManager.d(TAG, "消息发送成功")
                } else {
                    LogManager.e(TAG, "发送消息失败")
                    _errorFlow.emit("发送消息失败")
                }
            } catch (e: Exception) {
                LogManager.e(TAG, "发送聊天消息异常", e)
                _errorFlow.emit("发送消息异常: ${e.message}")
            }
        }
    }

    /**
     * 构建WebSocket URL
     */
    private suspend fun buildWebSocketUrl(): String {
        val baseUrl = NetworkConfig.baseUrl

        // 添加token参数
        val token = dataStoreRepository.getWeChatAccessToken()
        
        // 处理基础URL，移除协议部分
        val cleanBaseUrl = baseUrl
            .replace("https://", "")
            .replace("http://", "")
            .removeSuffix("/")
            
        // 构建WebSocket URL
        val wsUrl = if (baseUrl.startsWith("https://")) {
            "wss://$cleanBaseUrl/api/v1/front/chat/prompt_stream"
        } else {
            "ws://$cleanBaseUrl/api/v1/front/chat/prompt_stream"
        }

        // The token is appended as is; an empty token gives the bare URL, while connect still puts
        // the token header in the config.
        return if (token.isNotEmpty()) {
            "$wsUrl?token=$token"
        } else {
            wsUrl
        }
    }

    /**
     * 处理接收到的WebSocket消息
     * 使用增强型处理器处理中断响应等特殊消息
     */
    private suspend fun handleWebSocketMessage(message: String) {
        try {
            LogManager.d(TAG, "收到WebSocket消息: $message")

            // 使用增强型处理器进行解析和适配
            val (response, data) = EnhancedWebSocketHandler.parseAndAdapt(message)

            // When the enhanced handler yields no response, the whole message is parsed directly
            // with Gson; malformed JSON throws and ends up on errorFlow below.
            response?.let {
                // 发送消息到流
                _messageFlow.emit(it)
            } ?: run {
                // 尝试直接解析为聊天响应
                val chatResponse = gson.fromJson(message, ChatWebSocketResponse::class.java)
                _messageFlow.emit(chatResponse)
            }
        } catch (e: Exception) {
            LogManager.e(TAG, "解析WebSocket消息失败", e)
            _errorFlow.emit("消息解析失败: ${e.message}")
        }
    }

    /**
     * 销毁管理器
     */
    fun destroy() {
        // disconnect only schedules its own coroutine, so removeClient here does not wait for
        // close to finish.
        scope.launch {
            disconnect()
            NetworkManager.getWebSocketManager(context).removeClient(CLIENT_KEY)
        }
    }
}
