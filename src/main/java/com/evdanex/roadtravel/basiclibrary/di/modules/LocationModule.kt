/*
 * Exposes LocationManager to Hilt's singleton component by caching the result of
 * LocationManager.getInstance(context) in a private provider. The provider reads its volatile
 * INSTANCE without a lock and locks only while it is still null, so after the first call every
 * lookup is a plain field read.
 */
package com.evdanex.roadtravel.basiclibrary.di.modules

import android.content.Context
import com.evdanex.roadtravel.basiclibrary.location.service.LocationManager
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object LocationModule {

    /**
     * Hilt calls this at most once per singleton component; the provider's cache adds a second
     * layer on top of that.
     */
    @Provides
    @Singleton
    fun provideLocationManager(@ApplicationContext context: Context): LocationManager {
        return LocationManagerProvider.getInstance(context)
    }

    /**
     * 位置管理器提供者
     * 
     * 确保 LocationManager 单例的线程安全提供
     * 使用 DCL 单例模式确保在多线程环境下只创建一个实例
     */
    private object LocationManagerProvider {
        
        @Volatile
        private var INSTANCE: LocationManager? = null

        /**
         * 获取 LocationManager 单例实例
         * 
         * @param context 应用程序上下文
         * @return LocationManager 单例实例
         */
        fun getInstance(context: Context): LocationManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: createLocationManager(context).also {
                    INSTANCE = it
                }
            }
        }

        /**
         * 获取 LocationManager 实例
         * 
         * @param context 应用程序上下文
         * @return LocationManager 实例
         */
        private fun createLocationManager(context: Context): LocationManager {
            // Unlike the other providers, no init step runs here; any setup is left to
            // LocationManager.getInstance.
            return LocationManager.getInstance(context)
        }
    }
}
