/*
 * Registers LogManager with Hilt's singleton component through a private provider that caches it
 * with double-checked locking on a volatile field. On first creation the provider checks
 * isInitialized() and calls init(context) only when it returns false, so a LogManager already set
 * up elsewhere is reused without a second init.
 */
package com.evdanex.roadtravel.basiclibrary.di.modules

import android.content.Context
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * 日志管理依赖注入模块
 *
 * 提供日志管理相关的依赖注入配置
 * 包含日志管理器的单例注册
 */
@Module
@InstallIn(SingletonComponent::class)
object LoggerModule {

    /**
     * 提供日志管理器实例
     *
     * 使用 DCL 单例模式确保日志管理器的单例性
     * 提供统一的日志记录和管理接口
     *
     * @param context 应用程序上下文
     * @return 日志管理器单例实例
     */
    @Provides
    @Singleton
    fun provideLogManager(@ApplicationContext context: Context): LogManager {
        return LogManagerProvider.getInstance(context)
    }

    /**
     * 日志管理器提供者内部单例类
     * 确保日志管理器的单例性和线程安全
     */
    private object LogManagerProvider {
        @Volatile
        private var INSTANCE: LogManager? = null

        fun getInstance(context: Context): LogManager {
            // Outside the lock a stored INSTANCE is returned at once. Inside the lock, the
            // repeated null check keeps a second waiting thread from running init again.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: createLogManager(context).also {
                    INSTANCE = it
                }
            }
        }

        private fun createLogManager(context: Context): LogManager {
            return if (LogManager.isInitialized()) {
                LogManager
            } else {
                LogManager.apply { init(context) }
            }
        }
    }
}
