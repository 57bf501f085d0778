/*
 * Registers PaymentManager and PaymentRepository with Hilt's singleton component, each cached by a
 * private provider using double-checked locking on a volatile field. PaymentManager is initialised
 * with the application context and a debug flag read from the app's ApplicationInfo, and only when
 * it does not already report itself initialised. The repository depends on the manager: creating
 * it first goes through PaymentManagerProvider, so the manager is set up before
 * PaymentRepository.init(context) runs. The repository lock is always taken before the manager
 * lock.
 */
package com.evdanex.roadtravel.basiclibrary.di.modules

import android.content.Context
import com.evdanex.roadtravel.basiclibrary.payment.core.PaymentManager
import com.evdanex.roadtravel.basiclibrary.payment.repository.PaymentRepository
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * 支付系统依赖注入模块
 *
 * 提供支付相关的依赖注入配置
 * 包含支付管理器和支付仓储的单例注册
 */
@Module
@InstallIn(SingletonComponent::class)
object PaymentModule {

    /**
     * 提供支付管理器实例
     *
     * 使用 DCL 单例模式确保支付管理器的单例性
     * 提供统一的支付操作接口和状态管理
     *
     * @param context 应用程序上下文
     * @return 支付管理器单例实例
     */
    @Provides
    @Singleton
    fun providePaymentManager(@ApplicationContext context: Context): PaymentManager {
        return PaymentManagerProvider.getInstance(context)
    }

    /**
     * 提供支付仓储实例
     *
     * 使用 DCL 单例模式确保支付仓储的单例性
     * 提供简化的支付操作接口和事务记录管理
     *
     * @param context 应用程序上下文
     * @return 支付仓储单例实例
     */
    @Provides
    @Singleton
    fun providePaymentRepository(@ApplicationContext context: Context): PaymentRepository {
        return PaymentRepositoryProvider.getInstance(context)
    }

    /**
     * 支付管理器提供者内部单例类
     * 确保支付管理器的单例性和线程安全
     */
    private object PaymentManagerProvider {
        @Volatile
        private var INSTANCE: PaymentManager? = null

        fun getInstance(context: Context): PaymentManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: createPaymentManager(context).also {
                    INSTANCE = it
                }
            }
        }

        private fun createPaymentManager(context: Context): PaymentManager {
            return if (PaymentManager.isInitialized()) {
                PaymentManager
            } else {
                // The debug flag is computed only on this first-init path and passed to init.
                // Later calls reuse the cached manager and never read the flag again.
                val isDebug = isDebugBuild(context)
                PaymentManager.apply { init(context, isDebug) }
            }
        }

        private fun isDebugBuild(context: Context): Boolean {
            // FLAG_DEBUGGABLE is a single bit. If flags has it set, the AND keeps that bit and the
            // result is non-zero, giving true; flags without it give 0 and false. Any exception
            // while reading the flags also gives false.
            return try {
                (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
            } catch (e: Exception) {
                false
            }
        }
    }

    /**
     * 支付仓储提供者内部单例类
     * 确保支付仓储的单例性和线程安全
     */
    private object PaymentRepositoryProvider {
        @Volatile
        private var INSTANCE: PaymentRepository? = null

        fun getInstance(context: Context): PaymentRepository {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: createPaymentRepository(context).also {
                    INSTANCE = it
                }
            }
        }

        private fun createPaymentRepository(context: Context): PaymentRepository {
            PaymentManagerProvider.getInstance(context)
            // init(context) runs here only while INSTANCE is still null, so this provider calls it
            // at most once.
            return PaymentRepository.getInstance().apply { init(context) }
        }
    }
}
