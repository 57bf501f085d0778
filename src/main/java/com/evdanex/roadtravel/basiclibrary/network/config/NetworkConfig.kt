/*
 * Keeps process-wide network settings in a singleton. The active Environment supplies baseUrl and
 * isDebugMode, unless the roadtravel.base.url system property is non-empty. A nullable override
 * drives the direct-connection switch. Stale-cache fallback is decided per URL from two regex
 * lists, checking deny matches before allow matches. switchEnvironment pushes environment changes
 * to registered listeners, while setEnvironment changes the value silently. Everything else is
 * fixed timeout, retry, cache, WebSocket and header values, given both as properties and as
 * compile-time constants.
 */
package com.evdanex.roadtravel.basiclibrary.network.config

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

//网络配置管理
object NetworkConfig {
    //当前环境
    private var currentEnvironment: Environment = Environment.getDefault(isDebugBuild())

    // 运行期动态开关（null 表示使用默认值）
    private var dynamicDirectConnectionEnabled: Boolean? = null

    // 陈旧响应回退策略：允许/拒绝列表
    // 规则由启动后的后台线程写入，请求线程同时读取
    private val allowUrlRules: MutableList<Regex> = CopyOnWriteArrayList()
    private val denyUrlRules: MutableList<Regex> = CopyOnWriteArrayList()

    fun getCurrentEnvironment(): Environment = currentEnvironment

    /**
     * Replaces the environment without notifying listeners; use switchEnvironment when observers
     * must react.
     */
    fun setEnvironment(environment: Environment) {
        currentEnvironment = environment
    }
    
    /**
     * An absent or empty property falls back to the environment URL, so the property wins only
     * when it has text.
     */
    val baseUrl: String 
        get() = System.getProperty("roadtravel.base.url")?.takeIf { it.isNotEmpty() } ?: currentEnvironment.baseUrl
        
    /**
     * Follows only the environment flag, not the build type, so switching to STAGING makes this
     * true even in a release build.
     */
    val isDebugMode: Boolean 
        get() = currentEnvironment.isDebug
    
    // 网络超时配置（秒）
    val connectTimeout: Long = 30L
    val readTimeout: Long = 30L
    val writeTimeout: Long = 30L
    val timeoutUnit: TimeUnit = TimeUnit.SECONDS
    
    // 重试配置
    val maxRetryCount: Int = 3
    val retryDelay: Long = 1000L // 毫秒
    val retryMultiplier: Double = 2.0
    val retryMaxDelay: Long = 10000L // 毫秒
    
    // 缓存配置
    val cacheSize: Long = 50 * 1024 * 1024L // 50MB
    val cacheMaxAge: Int = 5 * 60 // 5分钟（秒）
    val cacheMaxStale: Int = 7 * 24 * 60 * 60 // 7天（秒）
    
    // 代理检测配置
    val isProxyDetectionEnabled: Boolean = true
    val isStaleOnErrorEnabled: Boolean = true
    // 直连开关：未动态设置时默认开启
    val isDirectConnectionEnabled: Boolean
        get() = dynamicDirectConnectionEnabled ?: true

    // 对外提供动态设置入口
    fun setDirectConnectionEnabled(enabled: Boolean) {
        // Once set, this value masks the default true until resetDirectConnectionToDefault stores
        // null again.
        dynamicDirectConnectionEnabled = enabled
    }

    // 添加允许回退陈旧缓存的 URL 正则（无效正则会被忽略）
    fun addAllowRule(pattern: String) {
        // Regex construction throws on a malformed pattern; runCatching swallows that, so only
        // compiled patterns enter the list and the caller gets no signal.
        runCatching { allowUrlRules.add(Regex(pattern)) }
    }

    // 添加拒绝回退陈旧缓存的 URL 正则（无效正则会被忽略）
    fun addDenyRule(pattern: String) {
        // Rules match with containsMatchIn, so a partial match counts; with deny "login" and allow
        // "api", a URL containing both is refused.
        runCatching { denyUrlRules.add(Regex(pattern)) }
    }

    // 清空所有规则
    fun clearRules() {
        allowUrlRules.clear()
        denyUrlRules.clear()
    }

    // 对外：判断某个 URL 是否允许在网络失败时回退陈旧缓存（依据允许/拒绝规则）
    fun isStaleFallbackAllowedFor(url: String): Boolean {
        // 拒绝优先
        if (denyUrlRules.any { it.containsMatchIn(url) }) return false
        // 允许列表为空则全部允许；否则需命中允许列表
        return if (allowUrlRules.isEmpty()) true else allowUrlRules.any { it.containsMatchIn(url) }
    }

    // 便捷：清空动态覆盖，恢复默认值
    fun resetDirectConnectionToDefault() {
        dynamicDirectConnectionEnabled = null
    }
    
    // WebSocket配置
    val webSocketReadTimeout: Long = 30L
    val webSocketWriteTimeout: Long = 30L
    val webSocketConnectTimeout: Long = 30L
    val webSocketHeartbeatInterval: Long = 30000L // 毫秒
    val webSocketHeartbeatTimeout: Long = 10000L // 毫秒
    val webSocketMaxRetryCount: Int = 5
    val webSocketRetryDelay: Long = 1000L // 毫秒
    val webSocketMaxRetryDelay: Long = 30000L // 毫秒
    
    // 默认请求头
    val defaultHeaders: Map<String, String> = mapOf(
        "User-Agent" to "Android-App/1.0",
        "Content-Type" to "application/json",
        "Accept" to "application/json"
    )
    
    // 网络超时常量（秒）
    const val CONNECT_TIMEOUT = 30L
    /**
     * These constants repeat the properties above as compile-time values; editing one leaves its
     * twin unchanged.
     */
    const val READ_TIMEOUT = 30L
    const val WRITE_TIMEOUT = 30L
    
    // 重试常量
    const val MAX_RETRY_COUNT = 3
    const val RETRY_DELAY_MS = 1000L
    const val RETRY_MULTIPLIER = 2.0
    const val RETRY_MAX_DELAY_MS = 10000L
    
    // 缓存常量
    const val CACHE_SIZE = 52428800L
    /**
     * CACHE_SIZE is 52428800 bytes, the same 50 MiB as cacheSize; these two are in seconds,
     * matching cacheMaxAge and cacheMaxStale.
     */
    const val CACHE_MAX_AGE = 300
    const val CACHE_MAX_STALE = 604800
    
    // 开关常量
    const val PROXY_DETECTION_ENABLED = true
    const val ENABLE_STALE_ON_ERROR = true
    const val ENABLE_DIRECT_CONNECTION = true
    
    // WebSocket常量
    const val WEBSOCKET_READ_TIMEOUT = 30L
    const val WEBSOCKET_WRITE_TIMEOUT = 30L
    const val WEBSOCKET_CONNECT_TIMEOUT = 30L
    const val WEBSOCKET_HEARTBEAT_INTERVAL = 30000L
    const val WEBSOCKET_HEARTBEAT_TIMEOUT = 10000L
    const val WEBSOCKET_MAX_RETRY_COUNT = 5
    const val WEBSOCKET_RETRY_DELAY_MS = 1000L
    const val WEBSOCKET_MAX_RETRY_DELAY_MS = 30000L
    
    // 鉴权请求头相关
    const val HEADER_AUTHORIZATION = "token"
    
    // 缓存控制相关常量
    const val HEADER_CACHE_CONTROL = "Cache-Control"
    
    // 请求头相关常量
    const val HEADER_USER_AGENT = "User-Agent"
    const val HEADER_CONTENT_TYPE = "Content-Type"
    const val HEADER_ACCEPT = "Accept"
    
    // 请求头默认值常量
    const val DEFAULT_USER_AGENT = "Android-App/1.0"
    const val DEFAULT_CONTENT_TYPE = "application/json"
    const val DEFAULT_ACCEPT = "application/json"
    
    // 鉴权关联相关常量
    const val NEED = 1      // 需要鉴权
    const val NOT_NEED = 2  // 不需要鉴权
    
    // 环境变化监听器
    interface EnvironmentChangeListener {
        fun onEnvironmentChanged(oldEnvironment: Environment, newEnvironment: Environment)
    }
    
    /**
     * Listeners are called in registration order, and a listener added twice fires twice.
     */
    private val environmentChangeListeners = mutableListOf<EnvironmentChangeListener>()
    
    fun addEnvironmentChangeListener(listener: EnvironmentChangeListener) {
        environmentChangeListeners.add(listener)
    }
    
    fun removeEnvironmentChangeListener(listener: EnvironmentChangeListener) {
        environmentChangeListeners.remove(listener)
    }
    
    private fun notifyEnvironmentChanged(oldEnvironment: Environment, newEnvironment: Environment) {
        // Each call has its own try, so a throwing listener is logged and the remaining listeners
        // still run.
        environmentChangeListeners.forEach { listener ->
            try {
                listener.onEnvironmentChanged(oldEnvironment, newEnvironment)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    
    // 环境切换方法
    fun switchEnvironment(environment: Environment) {
        // The old value is captured before assignment so listeners get both; they fire even when
        // the new environment equals the old one.
        val oldEnvironment = currentEnvironment
        currentEnvironment = environment
        notifyEnvironmentChanged(oldEnvironment, environment)
    }
    
    /**
     * Runs once, during object initialisation, to choose the starting environment.
     */
    private fun isDebugBuild(): Boolean {
        return try {
            // Reads the app's generated BuildConfig.DEBUG by reflection; a missing class or field
            // throws and drops to the class path check.
            val buildConfig = Class.forName("com.evdanex.roadtravel.BuildConfig")
            val debugField = buildConfig.getDeclaredField("DEBUG")
            debugField.getBoolean(null)
        } catch (e: Exception) {
            // 如果无法获取Build.DEBUG，尝试通过系统属性判断
            try {
                // Treats the build as debug when the class path contains "debug" or "Debug"; a
                // null property gives false, not the fallback true.
                val isDebug = System.getProperty("java.class.path")?.contains("debug") == true ||
                             System.getProperty("java.class.path")?.contains("Debug") == true
                isDebug
            } catch (e2: Exception) {
                // 默认返回true
                true
            }
        }
    }
}
