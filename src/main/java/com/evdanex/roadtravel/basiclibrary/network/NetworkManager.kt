/*
 * Holds the process-wide network setup: the chosen environment, the TokenProvider, an initialized
 * flag, and access to the shared RetrofitInstance, its ApiService and a WebSocketManager. initCore
 * is a one-time step, and init wraps it, building Retrofit ahead of use when
 * NetworkConfig.isDebugMode is true. The getters call init with defaults if nothing has run yet.
 * The methods that change settings call RetrofitInstance.resetInstance so that the next
 * getInstance builds from the new configuration, and they rebuild at once only in debug mode.
 */
package com.evdanex.roadtravel.basiclibrary.network

import android.content.Context

import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.network.auth.DefaultTokenProvider
import com.evdanex.roadtravel.basiclibrary.network.config.Environment
import com.evdanex.roadtravel.basiclibrary.network.config.NetworkConfig
import com.evdanex.roadtravel.basiclibrary.network.interceptors.TokenProvider
import com.evdanex.roadtravel.basiclibrary.network.proxy.ProxyManager
import com.evdanex.roadtravel.basiclibrary.network.websocket.WebSocketManager

/**
 * 网络框架初始化管理器
 *
 * 负责网络框架的统一初始化和生命周期管理
 * 提供简洁的初始化API
 */
object NetworkManager {

    /**
     * Built on the first getWebSocketManager call from the OkHttpClient current at that moment.
     * Nothing here sets it back to null, so it keeps that client through switchEnvironment,
     * updateTokenProvider and cleanup.
     */
    private var webSocketManager: WebSocketManager? = null

    /**
     * 网络模块是否已初始化
     */
    var isInitialized = false
        private set

    /**
     * 当前使用的Token提供者
     */
    var tokenProvider: TokenProvider? = null
        private set

    /**
     * 初始化网络框架
     * 注意：Application的onCreate()方法类似于main()方法，程序启动时首先执行的方法
     * 因此在这里进行网络框架的初始化是合适的
     * @param context 应用上下文，用于读取配置和构建HTTP客户端
     * @param customTokenProvider 自定义Token提供者，如果为null则使用DefaultTokenProvider
     * @param environment 网络环境，如果为null则自动检测环境
     */
    fun initCore(
        context: Context,
        customTokenProvider: TokenProvider? = null,
        environment: Environment? = null
    ) {
        // A repeated initCore is a no-op, so a different environment or provider passed later is
        // ignored; use switchEnvironment or updateTokenProvider instead. init still continues to
        // its pre-initialization step after this early return.
        if (isInitialized) {
            LogManager.tag("Network").w("NetworkManager已经初始化，跳过重复初始化")
            return
        }

        // If any step throws, isInitialized has not been set yet, so the next call retries the
        // whole sequence; the exception is logged and rethrown.
        try {
            LogManager.tag("Network").d("开始初始化网络框架核心组件")

            // 1. 设置网络环境
            val targetEnvironment = environment ?: getDefaultEnvironment(context)
            NetworkConfig.setEnvironment(targetEnvironment)
            LogManager.tag("Network").i("网络环境设置为: ${targetEnvironment.name}")

            // 2. 设置Token提供者
            tokenProvider = customTokenProvider ?: DefaultTokenProvider()
            LogManager.tag("Network").d("Token提供者初始化完成")

            // 3. 标记核心初始化完成
            isInitialized = true

            LogManager.tag("Network").i("网络框架核心组件初始化完成")

        } catch (e: Exception) {
            LogManager.tag("Network").e(e, "网络框架核心组件初始化失败")
            throw e
        }
    }

    /**
     * 完整初始化（核心 + Retrofit预初始化）
     * 注意：Application的onCreate()方法类似于main()方法，程序启动时首先执行的方法
     * 因此在这里进行网络框架的初始化是合适的
     * @param context 应用上下文
     * @param environment 网络环境，如果为null则自动检测环境
     * @param customTokenProvider 自定义Token提供者，如果为null则使用DefaultTokenProvider
     */
    fun init(
        context: Context,
        environment: Environment? = null,
        customTokenProvider: TokenProvider? = null
    ) {
        // 先调用核心初始化
        initCore(context, customTokenProvider, environment)

        // 可选：预初始化Retrofit实例（如果启用）
        try {
            // Only debug mode builds Retrofit here; otherwise it is created on the first
            // getRetrofitInstance call. preInitializeRetrofit catches its own errors, so a failed
            // warm-up does not fail init.
            if (shouldPreInitialize()) {
                preInitializeRetrofit(context)
            }
            LogManager.tag("Network").i("网络框架完整初始化完成")
        } catch (e: Exception) {
            LogManager.tag("Network").e(e, "网络框架完整初始化失败")
            throw e
        }
    }

    /**
     * 获取Retrofit实例
     * 确保网络框架已初始化后才返回实例
     */
    fun getRetrofitInstance(context: Context): RetrofitInstance {
        // A getter used before any setup runs init with no environment and no provider, so the
        // debuggable flag picks the environment and DefaultTokenProvider is used.
        if (!isInitialized) {
            LogManager.tag("Network").w("网络框架未初始化，使用默认配置")
            init(context)
        }

        return RetrofitInstance.getInstance(context, tokenProvider)
    }

    /**
     * 获取API服务实例
     */
    fun getApiService(context: Context): ApiService {
        return getRetrofitInstance(context).getApi()
    }

    /**
     * 获取WebSocket管理器实例
     * 确保网络框架已初始化后才返回实例
     */
    fun getWebSocketManager(context: Context): WebSocketManager {
        if (!isInitialized) {
            LogManager.tag("Network").w("网络框架未初始化，使用默认配置")
            init(context)
        }

        // Later calls return the cached manager and ignore the context they are given.
        if (webSocketManager == null) {
            val retrofitInstance = getRetrofitInstance(context)
            webSocketManager = WebSocketManager.getInstance(context, retrofitInstance.getOkHttpClient())
            LogManager.tag("Network").d("WebSocket管理器初始化完成")
        }

        return webSocketManager!!
    }

    /**
     * 切换网络环境
     * 重置Retrofit实例并使用新的环境配置重新初始化
     * @param context 应用上下文
     * @param environment 目标网络环境
     */
    fun switchEnvironment(context: Context, environment: Environment) {
        // Logs the old and new environment before anything changes; this method does not check
        // isInitialized.
        LogManager.tag("Network").i("切换网络环境: ${NetworkConfig.getCurrentEnvironment().name} -> ${environment.name}")

        // 重置现有实例
        RetrofitInstance.resetInstance()

        // 更新环境配置
        NetworkConfig.setEnvironment(environment)

        // 重新预初始化（如果需要）
        if (shouldPreInitialize()) {
            // The instance was reset and the environment replaced above, so a debug-mode rebuild
            // here already targets the new environment.
            preInitializeRetrofit(context)
        }

        LogManager.tag("Network").i("网络环境切换完成")
    }

    /**
     * 更新Token提供者
     * @param context 应用上下文
     * @param newTokenProvider 新的Token提供者
     */
    fun updateTokenProvider(context: Context, newTokenProvider: TokenProvider) {
        LogManager.tag("Network").d("更新Token提供者")

        // 更新Token提供者
        tokenProvider = newTokenProvider

        // 重置RetrofitInstance以使用新的Token提供者
        RetrofitInstance.resetInstance()

        // 重新预初始化（如果需要）
        if (shouldPreInitialize()) {
            // The new provider is stored before the reset, so the next build, whether here or
            // later on demand, receives it.
            preInitializeRetrofit(context)
        }
    }

    /**
     * 清理网络框架资源
     */
    fun cleanup() {
        LogManager.tag("Network").i("清理网络框架资源")

        try {
            // 重置RetrofitInstance
            RetrofitInstance.resetInstance()

            // 重置状态
            tokenProvider = null
            // After this, the next getter call re-runs init with defaults, so an earlier custom
            // provider is replaced by DefaultTokenProvider.
            isInitialized = false

            LogManager.tag("Network").d("网络框架资源清理完成")
        } catch (e: Exception) {
            // Unlike initCore and init, a failure here is only logged and not rethrown.
            LogManager.tag("Network").e(e, "清理网络框架资源时发生错误")
        }
    }

    /**
     * 获取默认网络环境
     * 可调试的应用使用开发环境，否则使用生产环境
     */
    private fun getDefaultEnvironment(context: Context): Environment {
        // For example, a build whose applicationInfo.flags include FLAG_DEBUGGABLE gets
        // DEVELOPMENT. A build without that flag, or any exception while reading the flags, gets
        // PRODUCTION.
        return try {
            // 检查是否为调试模式
            if ((context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                Environment.DEVELOPMENT
            } else {
                Environment.PRODUCTION
            }
        } catch (e: Exception) {
            // 默认使用生产环境
            Environment.PRODUCTION
        }
    }

    /**
     * 判断是否需要预初始化
     * 仅在调试模式下预初始化
     */
    private fun shouldPreInitialize(): Boolean {
        // Reads NetworkConfig.isDebugMode, so the choice does not follow the environment picked by
        // getDefaultEnvironment.
        return NetworkConfig.isDebugMode
    }

    /**
     * 预初始化Retrofit实例
     * 提前创建实例以提高首次调用性能
     */
    private fun preInitializeRetrofit(context: Context) {
        try {
            LogManager.tag("Network").d("开始预初始化Retrofit实例")

            val retrofitInstance = RetrofitInstance.getInstance(context, tokenProvider)

            // 预热实例（可选）
            retrofitInstance.getOkHttpClient()
            // The returned client and Gson are discarded; the calls exist only so that any
            // first-access work in these getters happens now.
            retrofitInstance.getGson()

            LogManager.tag("Network").d("Retrofit实例预初始化完成")
        } catch (e: Exception) {
            // A failed warm-up is logged as a warning and swallowed, and the instance is requested
            // again on first use.
            LogManager.tag("Network").w(e, "Retrofit实例预初始化失败，将使用懒加载")
        }
    }

    /**
     * 获取当前网络状态信息
     */
    fun getStatus(): NetworkStatus {
        return NetworkStatus(
            isInitialized = isInitialized,
            currentEnvironment = if (isInitialized) NetworkConfig.getCurrentEnvironment() else null,
            hasTokenProvider = tokenProvider != null,
            baseUrl = if (isInitialized) NetworkConfig.baseUrl else null
        )
    }


    /**
     * 启用直连模式
     * 不使用代理并重建网络实例
     */
    fun enableDirectConnection(context: Context) {
        // The flag is changed before the reset so that the next build reads the new value.
        LogManager.tag("Network").i("启用直连模式")

        // 更新配置
        NetworkConfig.setDirectConnectionEnabled(true)

        // 重置Retrofit实例
        RetrofitInstance.resetInstance()

        // 检查并记录代理状态
        ProxyManager.logProxyStatus(context)

        // 重新预初始化（如果需要）
        if (shouldPreInitialize()) {
            preInitializeRetrofit(context)
        }
    }

    /**
     * 禁用直连模式，恢复使用系统代理
     */
    fun disableDirectConnection(context: Context) {
        LogManager.tag("Network").i("禁用直连模式，使用系统代理")

        // 更新配置
        NetworkConfig.setDirectConnectionEnabled(false)

        // 重置Retrofit实例
        RetrofitInstance.resetInstance()

        // 检查并记录代理状态
        ProxyManager.logProxyStatus(context)

        // 重新预初始化（如果需要）
        if (shouldPreInitialize()) {
            preInitializeRetrofit(context)
        }
    }

    /**
     * 检查当前代理状态
     */
    fun checkProxyStatus(context: Context) {
        ProxyManager.logProxyStatus(context)
    }
}
