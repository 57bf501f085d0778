/*
 * Hooks DataStoreManager setup into the androidx.startup graph. The library runs
 * LogManagerInitializer first. Then create initializes the DataStoreManager object and returns
 * that same object as the component result. A failure is logged and rethrown, so startup stops
 * rather than going on with uninitialized storage.
 */
package com.evdanex.roadtravel.startup

import android.content.Context
import androidx.startup.Initializer
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreManager
import com.evdanex.roadtravel.basiclibrary.logger.LogManager

/**
 * DataStore数据存储初始化器
 * 基于androidx.startup的DataStore框架初始化组件
 *
 * 功能特性：
 * - 使用androidx.startup框架管理DataStore初始化流程
 * - 支持依赖关系声明
 */
class DataStoreInitializer : Initializer<DataStoreManager> {

    companion object {
        private const val TAG = "DataStoreInitializer"
    }

    /**
     * 创建DataStoreManager实例
     *
     * @param context Android应用程序上下文
     * @return DataStoreManager单例实例
     */
    override fun create(context: Context): DataStoreManager {
        try {
            // 初始化DataStore提供者
            DataStoreManager.init(context)

            LogManager.d(TAG, "DataStoreManager通过androidx.startup初始化成功")

            return DataStoreManager
        } catch (exception: Exception) {
            LogManager.e(TAG, "DataStoreManager初始化失败", exception)
            // NetworkCoreInitializer and NetworkInitializer both list this class as a dependency,
            // so they never start when storage setup has thrown.
            throw exception
        }
    }

    /**
     * 声明依赖关系
     * 为了确保LogManager可用，添加对LogManagerInitializer的依赖
     */
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(LogManagerInitializer::class.java)
    }
}
