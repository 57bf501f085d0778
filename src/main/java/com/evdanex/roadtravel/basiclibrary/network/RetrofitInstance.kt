/*
 * Builds and hands out one shared Retrofit and OkHttp stack, creating each piece on first use
 * through lazy properties. Gson, the status handlers and the interceptor lists feed
 * createOkHttpClient, which builds either a core client (common params and optional auth) or a
 * full client that adds the disk cache, the extension interceptors and a network interceptor.
 * Retrofit and ApiService sit on the full client. The companion keeps the singleton and a disk
 * cache shared across instances, so resetting drops the instance while the cache stays open.
 * warmUp and warmUpCore force these lazy chains early and log failures rather than throwing.
 */
package com.evdanex.roadtravel.basiclibrary.network

import android.content.Context
import android.util.Log

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.evdanex.roadtravel.basiclibrary.network.cache.CacheInterceptor
import com.evdanex.roadtravel.basiclibrary.network.cache.NetworkCache
import com.evdanex.roadtravel.basiclibrary.network.cache.NetworkCacheInterceptor
import com.evdanex.roadtravel.basiclibrary.network.cache.ResponseCacheInterceptor
import com.evdanex.roadtravel.basiclibrary.network.config.NetworkConfig
import com.evdanex.roadtravel.basiclibrary.network.interceptors.AuthInterceptor
import com.evdanex.roadtravel.basiclibrary.network.interceptors.BindPhoneStatusHandler
import com.evdanex.roadtravel.basiclibrary.network.interceptors.CommonParamsInterceptor
import com.evdanex.roadtravel.basiclibrary.network.interceptors.DefaultErrorHandler
import com.evdanex.roadtravel.basiclibrary.network.interceptors.ErrorInterceptor
import com.evdanex.roadtravel.basiclibrary.network.interceptors.LoggingInterceptor
import com.evdanex.roadtravel.basiclibrary.network.interceptors.LoginStatusHandler
import com.evdanex.roadtravel.basiclibrary.network.interceptors.TokenProvider
import com.evdanex.roadtravel.basiclibrary.network.proxy.ProxyManager
import com.evdanex.roadtravel.basiclibrary.network.utils.RetryInterceptor
import com.evdanex.roadtravel.basiclibrary.network.utils.RetryPolicy

import okhttp3.Interceptor
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit 实例管理
 *
 * 特性：
 * - 懒加载避免启动卡顿
 * - 分层初始化策略
 * - 预热机制
 * - 网络缓存集成
 */
class RetrofitInstance private constructor(
    private val context: Context,
    private val tokenProvider: TokenProvider? = null
) {

    // ================== 核心组件 ==================

    /**
     * Gson 实例（核心组件，延迟创建）
     */
    private val gsonInstance: Gson by lazy {
        // Dates use this pattern for both parsing and writing, and serializeNulls writes null
        // fields as JSON null instead of omitting them; the same Gson backs the Retrofit converter
        // and ErrorInterceptor, so bodies and error payloads parse alike.
        GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .serializeNulls()
            .create()
    }

    /**
     * 网络缓存实例（延迟初始化）
     */
    private val networkCacheInstance: NetworkCache by lazy {
        // Reuses the cache an earlier instance stored in the companion, otherwise creates one and
        // stores it, so every instance writes to one disk cache.
        sharedNetworkCache ?: NetworkCache(context).also { sharedNetworkCache = it }
    }

    /**
     * 登录状态处理器（延迟初始化）
     */
    private val loginStatusHandler: LoginStatusHandler by lazy {
        LoginStatusHandler(context)
    }

    /**
     * 绑定手机号状态处理器（延迟初始化）
     */
    private val bindPhoneStatusHandler: BindPhoneStatusHandler by lazy {
        BindPhoneStatusHandler()
    }

    // ================== 拦截器组件 ==================

    /**
     * 核心拦截器（关键拦截器，延迟创建）
     */
    private val coreInterceptors: List<Interceptor> by lazy {
        // listOfNotNull drops the auth entry when tokenProvider is null, so this list holds one or
        // two interceptors, with common params always added before auth.
        listOfNotNull(
            CommonParamsInterceptor(context),
            tokenProvider?.let { AuthInterceptor(context, it) }
        )
    }

    /**
     * 扩展拦截器（功能拦截器，延迟创建）
     */
    private val extensionInterceptors: List<Interceptor> by lazy {
        // OkHttp runs application interceptors in the order added, so each request passes the core
        // interceptors and then these in list order, and responses return in reverse;
        // ErrorInterceptor, being last, sees each response before RetryInterceptor and the cache
        // interceptors do.
        listOf(
            CacheInterceptor(), // 离线缓存拦截器
            LoggingInterceptor.create(),
            ResponseCacheInterceptor(context), // 响应缓存拦截器
            RetryInterceptor(RetryPolicy.default()),
            ErrorInterceptor(
                gson = gsonInstance,
                errorHandler = DefaultErrorHandler(),
                loginStatusHandler = loginStatusHandler,
                bindPhoneStatusHandler = bindPhoneStatusHandler
            )
        )
    }

    /**
     * 网络拦截器（应用在网络请求层面）
     */
    private val networkInterceptors: List<Interceptor> by lazy {
        // Registered with addNetworkInterceptor, so it runs only when OkHttp actually goes to the
        // network, not when a response comes straight from the Cache set in createOkHttpClient.
        listOf(
            NetworkCacheInterceptor() // 网络缓存拦截器
        )
    }

    // ================== OkHttp 客户端 ==================

    /**
     * 完整的 OkHttp 客户端（延迟创建）
     */
    private val okHttpClientLazy: Lazy<OkHttpClient> = lazy {
        // Kept as a Lazy object, not only a delegate, so isFullyInitialized can ask
        // isInitialized() without building the client.
        createOkHttpClient(includeExtensions = true)
    }
    /**
     * Delegates to the same Lazy, so this property and okHttpClientLazy always refer to one
     * client.
     */
    private val okHttpClientInstance: OkHttpClient by okHttpClientLazy

    /**
     * 基础 OkHttp 客户端（仅包含核心拦截器）
     */
    private val coreOkHttpClientInstance: OkHttpClient by lazy {
        // A separate builder, so this client has its own connection pool and dispatcher, no disk
        // cache and no extension interceptors.
        createOkHttpClient(includeExtensions = false)
    }

    // ================== Retrofit 实例 ==================

    /**
     * Retrofit 实例（延迟创建）
     */
    private val retrofitInstance: Retrofit by lazy {
        // NetworkConfig.baseUrl is read once here; Retrofit rejects a base URL whose path does not
        // end in a slash, and later config changes only take effect on a new instance.
        Retrofit.Builder()
            .baseUrl(NetworkConfig.baseUrl)
            .client(okHttpClientInstance)
            .addConverterFactory(GsonConverterFactory.create(gsonInstance))
            .build()
    }

    /**
     * API 服务实例（延迟创建）
     */
    private val apiInstance: ApiService by lazy {
        retrofitInstance.create(ApiService::class.java)
    }

    // ================== 构建方法 ==================

    /**
     * 创建 OkHttp 客户端
     */
    private fun createOkHttpClient(includeExtensions: Boolean): OkHttpClient {
        return OkHttpClient.Builder().apply {

            // 网络超时配置
            connectTimeout(NetworkConfig.connectTimeout, NetworkConfig.timeoutUnit)
            readTimeout(NetworkConfig.readTimeout, NetworkConfig.timeoutUnit)
            writeTimeout(NetworkConfig.writeTimeout, NetworkConfig.timeoutUnit)

            // 直接连接模式处理
            if (NetworkConfig.isDirectConnectionEnabled) {
                // 启用直接连接时强制使用无代理
                proxy(ProxyManager.getDirectConnectionProxy())
                // Proxy status is logged only in the direct-connection branch and only when both
                // debug mode and proxy detection are on.
                if (NetworkConfig.isDebugMode && NetworkConfig.isProxyDetectionEnabled) {
                    ProxyManager.logProxyStatus(context)
                }
            }

            // 核心拦截器（总是包含）
            coreInterceptors.forEach { addInterceptor(it) }

            if (includeExtensions) {
                // The Cache comes from the shared NetworkCache, so full clients from successive
                // instances all use the same disk cache.
                cache(networkCacheInstance.getCache())

                // 扩展拦截器
                extensionInterceptors.forEach { addInterceptor(it) }

                // 网络拦截器
                networkInterceptors.forEach { addNetworkInterceptor(it) }
            }
        }.build()
    }

    // ================== 公共 API ==================

    /**
     * 获取 API 服务实例
     */
    fun getApi(): ApiService = apiInstance

    /**
     * 获取网络缓存实例
     */
    fun getNetworkCache(): NetworkCache = networkCacheInstance

    /**
     * 获取 Gson 实例
     */
    fun getGson(): Gson = gsonInstance

    /**
     * 获取 OkHttp 客户端
     */
    fun getOkHttpClient(): OkHttpClient = okHttpClientInstance

    /**
     * 获取核心 OkHttp 客户端（轻量级）
     */
    fun getCoreOkHttpClient(): OkHttpClient = coreOkHttpClientInstance

    /**
     * 获取 Retrofit 实例
     */
    fun getRetrofit(): Retrofit = retrofitInstance

    /**
     * 创建自定义 API 服务
     */
    fun <T> createService(serviceClass: Class<T>): T {
        // Custom services go through the full client's Retrofit, so they get every interceptor,
        // the disk cache and the configured base URL.
        return retrofitInstance.create(serviceClass)
    }

    /**
     * 预热网络组件
     */
    fun warmUp() {
        // A Kotlin lazy whose initializer throws is not marked initialized, so after a logged
        // failure the next getter call tries to build it again.
        try {
            // 预热基础组件
            getOkHttpClient()
            getRetrofit()
            getApi()

        } catch (e: Exception) {
            Log.w("RetrofitInstance", "预热失败: ${e.message}")
        }
    }

    /**
     * 预热核心组件
     */
    fun warmUpCore() {
        try {
            // Only the core client and Gson are built; the disk cache and extension interceptors
            // stay unbuilt until the full client is needed.
            getCoreOkHttpClient()
            getGson()
        } catch (e: Exception) {
            Log.w("RetrofitInstance", "核心预热失败: ${e.message}")
        }
    }

    /**
     * 检查初始化状态
     */
    fun isFullyInitialized(): Boolean {
        // The full client holds the core interceptors plus five extensions, for example 7 against
        // 2 with a tokenProvider; the && stops okHttpClientInstance from being read, and built,
        // before it exists.
        return try {
            // 检查 OkHttpClient 是否包含扩展拦截器来判断是否完全初始化
            okHttpClientLazy.isInitialized() &&
                okHttpClientInstance.interceptors.size > coreInterceptors.size
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 清理资源
     */
    fun cleanup() {
        // This closes the cache shared by every instance; if none exists yet, reading
        // networkCacheInstance creates it first.
        networkCacheInstance.close()
    }

    companion object {
        /**
         * Volatile makes a write done inside the lock visible to the unlocked first read in
         * getInstance.
         */
        @Volatile
        private var INSTANCE: RetrofitInstance? = null

        // 磁盘缓存跨实例共用，重建实例后先前交出的客户端仍可使用
        @Volatile
        private var sharedNetworkCache: NetworkCache? = null

        /**
         * 获取单例实例
         */
        fun getInstance(
            context: Context,
            tokenProvider: TokenProvider? = null
        ): RetrofitInstance {
            // Double-checked locking. Once an instance exists, later calls ignore their context
            // and tokenProvider arguments; without a tokenProvider the instance takes
            // NetworkManager's, so AuthInterceptor is never left out. The application context is
            // kept so no Activity is held by the singleton.
            return INSTANCE ?: synchronized(this) {
                // Checking again under the lock ensures that two threads which both saw null
                // create only one instance.
                INSTANCE ?: RetrofitInstance(
                    context.applicationContext,
                    tokenProvider ?: NetworkManager.tokenProvider
                ).also { INSTANCE = it }
            }
        }

        /**
         * 重置单例
         */
        fun resetInstance() {
            // The disk cache stays open: the next getInstance builds a fresh instance on the same
            // shared cache, and clients handed out earlier keep using it.
            synchronized(this) {
                // Only the reference is cleared; callers still holding the old instance or its
                // clients keep using them.
                INSTANCE = null
            }
        }
    }
}
