/*
 * Keeps one process-wide registry of WebSocketClient objects, each under a key the caller chooses.
 * createClient builds a client from a config passed in or from the default, then copies that
 * config with a token header and a User-Agent header added. It gives the client a composite
 * listener made of the global listeners, an auth-failure listener and a logging listener. The
 * keyed methods look up the client and pass connect, close, send and flow access to it, and they
 * log when the key is unknown.
 */
package com.evdanex.roadtravel.basiclibrary.network.websocket

import android.content.Context
import android.os.Build
import android.util.Log
import com.evdanex.roadtravel.basiclibrary.auth.TokenManager
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket

/**
 * WebSocket管理器
 * 单例模式，管理WebSocket客户端实例
 */
class WebSocketManager private constructor(
    context: Context,
    okHttpClient: OkHttpClient
) {
    private val context: Context
    private val okHttpClient: OkHttpClient
    
    /**
     * Read only when createClient gets no config, so changing it later leaves clients that already
     * exist unchanged.
     */
    private var defaultConfig: WebSocketConfig? = null
    private val clients = ConcurrentHashMap<String, WebSocketClient>()
    /**
     * These listeners are copied into each client's composite listener when the client is created,
     * so listeners added or removed later reach only clients created after that.
     */
    private val globalListeners = mutableListOf<WebSocketListener>()
    
    init {
        this.context = context
        this.okHttpClient = okHttpClient
    }
    
    companion object {
        private const val TAG = "WebSocketManager"
        
        @Volatile
        private var INSTANCE: WebSocketManager? = null
        
        /**
         * 获取单例实例
         */
        fun getInstance(context: Context, okHttpClient: OkHttpClient): WebSocketManager {
            // Double-checked locking: the second null check inside the lock stops two threads from
            // both constructing an instance. Once an instance exists, later calls return it and
            // ignore their context and okHttpClient arguments.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: WebSocketManager(context.applicationContext, okHttpClient).also {
                    INSTANCE = it
                }
            }
        }
    }
    
    /**
     * 设置默认WebSocket配置
     */
    fun setDefaultConfig(config: WebSocketConfig) {
        defaultConfig = config
        log("设置默认WebSocket配置: ${config.url}")
    }
    
    /**
     * 创建WebSocket客户端
     * @param key 客户端标识
     * @param config 可选的配置，如果未提供则使用默认配置
     */
    fun createClient(key: String, config: WebSocketConfig? = null): WebSocketClient {
        // Throws IllegalStateException when no config argument is given and no default config has
        // been set.
        val finalConfig = config ?: defaultConfig
            ?: throw IllegalStateException("未设置WebSocket配置")
        
        // 如果客户端已存在，先销毁
        clients[key]?.destroy()
        
        // 增强配置：添加Token和User-Agent
        val enhancedConfig = enhanceConfig(finalConfig)
        
        // 创建新客户端
        val client = WebSocketClient(enhancedConfig, okHttpClient)
        
        // 添加全局监听器
        val compositeListener = createCompositeListener()
        client.setListener(compositeListener)
        
        clients[key] = client
        log("创建WebSocket客户端: $key")
        
        return client
    }
    
    /**
     * 获取WebSocket客户端
     */
    fun getClient(key: String): WebSocketClient? {
        return clients[key]
    }
    
    /**
     * 移除WebSocket客户端
     */
    fun removeClient(key: String) {
        // An unknown key does nothing and logs nothing.
        clients[key]?.let {
            it.destroy()
            clients.remove(key)
            log("移除WebSocket客户端: $key")
        }
    }
    
    /**
     * 获取所有客户端
     */
    fun getAllClients(): Map<String, WebSocketClient> {
        // Returns a copy, so later create or remove calls do not change the map the caller holds.
        return clients.toMap()
    }
    
    /**
     * 连接指定客户端
     */
    fun connect(key: String) {
        clients[key]?.connect() ?: log("WebSocket客户端不存在: $key")
    }
    
    /**
     * 断开指定客户端
     */
    fun disconnect(key: String, code: Int = WebSocketCloseCodes.NORMAL_CLOSURE, reason: String = "主动断开") {
        clients[key]?.close(code, reason) ?: log("WebSocket客户端不存在: $key")
    }
    
    /**
     * 发送消息
     */
    fun sendMessage(key: String, message: String): Boolean {
        // Returns false when no client is registered under key, and otherwise whatever the client
        // reports.
        return clients[key]?.sendMessage(message) ?: run {
            log("WebSocket客户端不存在: $key")
            false
        }
    }
    
    /**
     * 获取消息流
     */
    fun getMessageFlow(key: String): SharedFlow<String>? {
        return clients[key]?.messageFlow
    }
    
    /**
     * 添加全局监听器
     */
    fun addGlobalListener(listener: WebSocketListener) {
        globalListeners.add(listener)
        log("添加全局WebSocket监听器")
    }
    
    /**
     * 移除全局监听器
     */
    fun removeGlobalListener(listener: WebSocketListener) {
        globalListeners.remove(listener)
        log("移除全局WebSocket监听器")
    }
    
    /**
     * 断开所有连接
     */
    fun disconnectAll() {
        log("断开所有WebSocket连接")
        // Entries stay registered, so the same keys can be connected again; destroyAll also
        // empties the registry and the global listeners.
        clients.values.forEach { it.close() }
    }
    
    /**
     * 销毁所有客户端
     */
    fun destroyAll() {
        log("销毁所有WebSocket客户端")
        clients.values.forEach { it.destroy() }
        clients.clear()
        globalListeners.clear()
    }
    
    /**
     * 增强配置：添加Token和User-Agent
     */
    private fun enhanceConfig(config: WebSocketConfig): WebSocketConfig {
        // Works on a new mutable copy of the headers and returns config.copy, so the config the
        // caller passed is not altered. The token is written only when TokenManager is initialised
        // and the token is non-empty, and it replaces any token header the caller set.
        val headers = config.headers.toMutableMap()
        
        // 添加Token认证
        if (TokenManager.isInitialized()) {
            val token = TokenManager.getAccessToken()
            if (token.isNotEmpty()) {
                headers["token"] = token
            }
        }
        
        // 添加User-Agent
        if (!headers.containsKey("User-Agent")) {
            // The check matches the exact key User-Agent, so a value the caller set under that
            // spelling is kept.
            headers["User-Agent"] = buildUserAgent()
        }
        
        return config.copy(headers = headers)
    }
    
    /**
     * 创建组合监听器
     */
    private fun createCompositeListener(): WebSocketListener {
        // The composite gets the global listeners first, then auth-failure handling, then logging.
        val listeners = mutableListOf<WebSocketListener>()
        
        // 添加全局监听器
        listeners.addAll(globalListeners)
        
        // 添加认证失败监听器
        listeners.add(AuthFailureListener())
        
        // 添加日志监听器
        listeners.add(LoggingListener())
        
        return CompositeWebSocketListener(listeners)
    }
    
    /**
     * 构建User-Agent字符串
     */
    private fun buildUserAgent(): String {
        // If the package lookup throws any exception, both the app name and the version fall back
        // to Unknown.
        val packageInfo = try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: Exception) {
            null
        }
        
        val appName = packageInfo?.applicationInfo?.loadLabel(context.packageManager) ?: "Unknown"
        val appVersion = packageInfo?.versionName ?: "Unknown"
        val androidVersion = Build.VERSION.RELEASE
        val deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}"
        
        // For example, app name Demo, version 2.1, manufacturer Acme and model X1 give Demo/2.1
        // (Android 14; Acme X1) WebSocket/1.0.
        return "$appName/$appVersion (Android $androidVersion; $deviceModel) WebSocket/1.0"
    }
    
    /**
     * 认证失败监听器
     */
    private inner class AuthFailureListener : AbstractWebSocketListener() {
        override fun onFailure(webSocket: WebSocket, throwable: Throwable, response: Response?) {
            // Acts only when the failure comes with an HTTP response whose code is 401. Tokens are
            // cleared in a new IO coroutine, so this callback returns at once, and a failure there
            // is only logged. The client is not closed here.
            if (response?.code == 401) {
                log("WebSocket认证失败，清除Token")
                // 清除Token
                if (TokenManager.isInitialized()) {
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            TokenManager.clearTokens()
                            log("Token清除成功")
                        } catch (e: Exception) {
                            log("Token清除失败: ${e.message}")
                        }
                    }
                }
            }
        }
    }
    
    /**
     * 日志监听器
     */
    private inner class LoggingListener : AbstractWebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            log("WebSocket连接已建立")
        }
        
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            log("WebSocket连接已关闭: code=$code, reason=$reason")
        }
        
        override fun onFailure(webSocket: WebSocket, throwable: Throwable, response: Response?) {
            log("WebSocket连接失败: ${throwable.message}")
        }
    }
    
    /**
     * 日志输出
     */
    private fun log(message: String) {
        Log.d(TAG, message)
    }
}
