/*
 * Brings up the network stack at startup, after logging and DataStore are ready. TokenManager must
 * be initialized before the WeChatTokenProvider is built, and both must exist before
 * NetworkManager.initCore runs. After initCore, the reported environment and base URL are logged.
 * The sequence is timed under "network_core_init", and the timer is ended on both the success and
 * the failure path. ImageManagerInitializer depends on this class so that ImageManager can reuse
 * the configured client.
 */
package com.evdanex.roadtravel.startup

import android.content.Context
import androidx.startup.Initializer
import com.evdanex.roadtravel.basiclibrary.auth.TokenManager
import com.evdanex.roadtravel.basiclibrary.auth.WeChatTokenProvider
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.network.NetworkManager
import com.evdanex.roadtravel.utils.StartupTimer

/**
 * 网络核心配置阶段初始化器
 *
 * 职责：
 * 1. 初始化TokenManager
 * 2. 创建WeChatTokenProvider
 * 3. 调用NetworkManager.initCore()
 *
 * 依赖：
 * - LogManagerInitializer: 日志框架已初始化
 * - DataStoreInitializer: 数据存储已初始化
 */
class NetworkCoreInitializer : Initializer<NetworkManager> {

    companion object {
        private const val TAG = "NetworkCoreInitializer"
    }

    /**
     * 创建NetworkManager实例（核心配置阶段）
     */
    override fun create(context: Context): NetworkManager {
        StartupTimer.start("network_core_init")

        return try {
            LogManager.d(TAG, "开始网络核心组件初始化")

            // 1. 初始化TokenManager核心功能
            TokenManager.initialize(context)
            LogManager.d(TAG, "TokenManager核心初始化完成")

            // 2. 创建Token提供者实例
            val tokenProvider = WeChatTokenProvider(context)
            LogManager.d(TAG, "WeChatTokenProvider创建完成")

            // 3. 进行框架核心配置
            NetworkManager.initCore(context, tokenProvider)
            LogManager.d(TAG, "网络框架核心配置完成")

            // 4. 验证配置状态
            val status = NetworkManager.getStatus()
            // currentEnvironment is nullable, so the message prints null rather than throwing when
            // no environment is set.
            LogManager.d(TAG, "网络核心状态 - 环境: ${status.currentEnvironment?.name}, BaseURL: ${status.baseUrl}")

            val coreInitTime = StartupTimer.end("network_core_init")
            LogManager.i(TAG, "网络核心组件初始化完成，耗时: ${coreInitTime}ms")

            // The value of the try expression is the NetworkManager object, which becomes the
            // startup result.
            NetworkManager
        } catch (exception: Exception) {
            StartupTimer.end("network_core_init")
            LogManager.e(TAG, "网络核心组件初始化失败", exception)
            throw exception
        }
    }

    /**
     * 声明依赖关系
     * 只依赖日志和数据存储组件
     */
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(
            LogManagerInitializer::class.java,
            DataStoreInitializer::class.java
        )
    }
}
