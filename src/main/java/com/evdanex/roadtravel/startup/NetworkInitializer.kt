/*
 * Keeps an older startup entry point for NetworkManager. It logs a warning and delegates all work
 * to a new NetworkCoreInitializer instance. PaymentManagerInitializer still lists this class as
 * its network dependency.
 */
package com.evdanex.roadtravel.startup

import android.content.Context
import androidx.startup.Initializer
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.network.NetworkManager

/**
 * 网络框架初始化器
 * 基于androidx.startup的网络请求框架初始化组件
 *
 * 已弃用，内部委托给NetworkCoreInitializer
 */
class NetworkInitializer : Initializer<NetworkManager> {

    companion object {
        private const val TAG = "NetworkInitializer"
    }

    /**
     * 创建NetworkManager实例（向后兼容）
     *
     * 注意：推荐使用NetworkCoreInitializer
     *
     * @param context Android应用程序上下文
     * @return NetworkManager单例实例
     */
    override fun create(context: Context): NetworkManager {
        return try {
            LogManager.w(TAG, "NetworkInitializer已弃用，请使用NetworkCoreInitializer")
            // create is called directly on a new instance, outside the startup graph.
            // NetworkCoreInitializer's prerequisites hold here only because the dependencies below
            // name the same two initializers.
            NetworkCoreInitializer().create(context)
        } catch (exception: Exception) {
            LogManager.e(TAG, "网络框架初始化失败", exception)
            throw exception
        }
    }

    /**
     * 声明依赖关系
     * 依赖LogManager和DataStore，确保它们先于NetworkManager初始化
     */
    override fun dependencies(): List<Class<out Initializer<*>>> {
        // This list must stay in step with NetworkCoreInitializer.dependencies, since that class's
        // create runs inside this one.
        return listOf(
            LogManagerInitializer::class.java,
            DataStoreInitializer::class.java
        )
    }
}
