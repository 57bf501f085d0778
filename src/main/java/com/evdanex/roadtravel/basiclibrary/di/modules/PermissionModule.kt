/*
 * Hands out a PermissionManager per ComponentActivity rather than one app-wide instance. Hilt
 * provides a singleton factory, which forwards each request to a private provider that keeps an
 * activity-to-manager map. The first request for an activity gets the manager, initialises it with
 * that activity when needed, stores it and registers a lifecycle observer. When the activity is
 * destroyed, the observer removes the entry, so a recreated activity is a new key and gets its own
 * entry.
 */
package com.evdanex.roadtravel.basiclibrary.di.modules

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionManager
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * 权限管理依赖注入模块
 *
 * 提供权限管理相关的依赖注入配置
 * 按Activity实例缓存权限管理器
 */
@Module
@InstallIn(SingletonComponent::class)
object PermissionModule {

    /**
     * 提供权限管理器工厂
     *
     * 通过工厂按Activity获取PermissionManager，
     * 确保权限结果回调注册在对应的Activity上
     *
     * 使用方式：
     * ```kotlin
     * val permissionManager = permissionFactory.getInstance(activity)
     * ```
     */
    @Provides
    @Singleton
    fun providePermissionManagerFactory(
        @ApplicationContext context: Context
    ): PermissionManagerFactory {
        // One shared factory serves every activity; the per-activity state lives in the provider's
        // map, not in the factory.
        return PermissionManagerFactory(context)
    }

    /**
     * 权限管理器工厂
     *
     * 提供按Activity获取PermissionManager实例的能力
     */
    class PermissionManagerFactory(
        private val applicationContext: Context
    ) {

        /**
         * 获取指定Activity的权限管理器实例
         *
         * @param activity ComponentActivity实例，用于权限回调注册
         * @return 该Activity对应的PermissionManager实例
         */
        fun getInstance(activity: ComponentActivity): PermissionManager {
            return PermissionManagerProvider.getInstance(activity)
        }

        /**
         * 检查是否支持权限功能
         *
         * @return 始终返回true
         */
        fun isAvailable(): Boolean {
            return true // 权限管理在所有Android设备上都可用
        }
    }

    /**
     * PermissionManager按Activity缓存的提供者
     *
     * 内部实现类，负责为每个Activity获取并缓存PermissionManager
     * 创建过程在同步块中进行
     */
    private object PermissionManagerProvider {

        // Activity到PermissionManager的映射，Activity销毁时需调用clearInstance移除
        private val instances = mutableMapOf<ComponentActivity, PermissionManager>()

        /**
         * 获取指定Activity的PermissionManager实例
         *
         * 如果该Activity已有关联的PermissionManager，直接返回
         * 如果没有，创建新的实例并缓存
         */
        fun getInstance(activity: ComponentActivity): PermissionManager {
            // The lookup before the lock returns an existing entry directly. The second lookup
            // inside the lock keeps two callers for the same activity from creating two managers
            // or registering two observers.
            return instances[activity] ?: synchronized(this) {
                instances[activity] ?: createPermissionManager(activity).also {
                    instances[activity] = it
                    // The observer is registered only when a new entry is stored, so each activity
                    // gets one observer. On ON_DESTROY it removes the entry under the same
                    // provider lock used for creation, because this inside the lambda still refers
                    // to the provider object.
                    activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                        if (event == Lifecycle.Event.ON_DESTROY) {
                            synchronized(this) { clearInstance(activity) }
                        }
                    })
                }
            }
        }

        /**
         * 获取PermissionManager实例，未初始化时用该Activity初始化
         */
        private fun createPermissionManager(activity: ComponentActivity): PermissionManager {
            // initialize(activity) runs only when isInitialized() reports false, so an already
            // initialised manager is not set up again.
            return PermissionManager.getInstance(activity).apply {
                if (!isInitialized()) {
                    initialize(activity)
                }
            }
        }

        /**
         * 清理指定Activity的PermissionManager实例
         *
         * 在Activity销毁时调用，防止内存泄漏
         */
        fun clearInstance(activity: ComponentActivity) {
            // Removing a key that is not present does nothing, so a second call for the same
            // activity has no further effect.
            instances.remove(activity)
        }
    }
}
