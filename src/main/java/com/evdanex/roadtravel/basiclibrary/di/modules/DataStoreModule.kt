/*
 * Registers the DataStore manager and repository with Hilt's singleton component. Each @Provides
 * method delegates to a private provider object that keeps its own volatile INSTANCE and fills it
 * by double-checked locking, so the value is cached here as well as by Hilt's @Singleton scope.
 * The manager path runs init(context) on DataStoreManager only when the isInitialized extension
 * reports false. The repository path only caches what DataStoreRepository.getInstance() returns.
 */
package com.evdanex.roadtravel.basiclibrary.di.modules

import android.content.Context
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreManager
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * DataStore 数据存储依赖注入模块
 *
 * 提供 DataStore 数据存储相关的依赖注入配置
 * 包含数据存储管理器和仓库的单例注册
 */
@Module
@InstallIn(SingletonComponent::class)
object DataStoreModule {

    /**
     * 提供 DataStore 数据存储管理器实例
     *
     * 使用 DCL 单例模式确保 DataStore 的单例性
     * 提供统一的数据存储操作接口
     *
     * @param context 应用程序上下文
     * @return DataStore 数据存储管理器单例实例
     */
    @Provides
    @Singleton
    fun provideDataStoreManager(@ApplicationContext context: Context): DataStoreManager {
        // Hilt supplies the application context here, so init never receives an activity context.
        return DataStoreManagerProvider.getInstance(context)
    }

    /**
     * 提供 DataStore 数据存储仓库实例
     *
     * 使用 DCL 单例模式确保数据仓库的单例性
     * 提供高级数据操作接口和业务逻辑封装
     *
     * @return DataStore 数据存储仓库单例实例
     */
    @Provides
    @Singleton
    fun provideDataStoreRepository(): DataStoreRepository {
        return DataStoreRepositoryProvider.getInstance()
    }

    /**
     * DataStore 管理器提供者内部单例类
     * 确保 DataStore 管理器的单例性和线程安全
     */
    private object DataStoreManagerProvider {
        @Volatile
        private var INSTANCE: DataStoreManager? = null

        fun getInstance(context: Context): DataStoreManager {
            // The first read skips the lock once INSTANCE is set. The second read inside the lock
            // stops a thread that was waiting from creating again. Example: two threads both see
            // null; one creates and stores, and the other then finds a non-null value and returns
            // it.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: createDataStoreManager(context).also {
                    INSTANCE = it
                }
            }
        }

        private fun createDataStoreManager(context: Context): DataStoreManager {
            // DataStoreManager is used as an object, so both branches return the same object. The
            // branch only decides whether init(context) runs first, which keeps init from running
            // twice.
            return if (DataStoreManager.isInitialized()) {
                DataStoreManager
            } else {
                DataStoreManager.apply { init(context) }
            }
        }
    }

    /**
     * DataStore 仓库提供者内部单例类
     * 确保数据仓库的单例性和线程安全
     */
    private object DataStoreRepositoryProvider {
        @Volatile
        private var INSTANCE: DataStoreRepository? = null

        fun getInstance(): DataStoreRepository {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: createDataStoreRepository().also {
                    INSTANCE = it
                }
            }
        }

        private fun createDataStoreRepository(): DataStoreRepository {
            // No context or initialisation step runs on this path.
            return DataStoreRepository.getInstance()
        }
    }
}
