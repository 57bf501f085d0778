package com.evdanex.roadtravel.basiclibrary.di.modules

import android.content.Context
import com.evdanex.roadtravel.basiclibrary.network.ApiService
import com.evdanex.roadtravel.basiclibrary.network.NetworkManager
import com.evdanex.roadtravel.basiclibrary.network.RetrofitInstance
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import retrofit2.Retrofit

/**
 * 网络请求依赖注入模块
 *
 * 提供网络请求相关的依赖注入配置
 * 包含网络管理器、Retrofit 实例和 API 服务的单例注册
 */
@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    /**
     * 提供网络管理器实例
     *
     * 使用 DCL 单例模式确保网络管理器的单例性
     * 提供网络请求的统一管理和监控能力
     *
     * @param context 应用程序上下文
     * @return 网络管理器单例实例
     */
    @Provides
    @Singleton
    fun provideNetworkManager(@ApplicationContext context: Context): NetworkManager {
        // Returns the cached NetworkManager; Retrofit creation below depends on it being
        // initialised.
        return NetworkManagerProvider.getInstance(context)
    }

    /**
     * 提供 Retrofit 实例
     *
     * 使用 DCL 单例模式确保 Retrofit 的单例性
     *
     * @param context 应用程序上下文
     * @return Retrofit 单例实例
     */
    @Provides
    @Singleton
    fun provideRetrofit(@ApplicationContext context: Context): Retrofit {
        return RetrofitInstanceProvider.getInstance(context)
    }

    /**
     * 提供 API 服务接口实例
     *
     * 基于 Retrofit 创建类型安全的 API 接口
     * 提供网络请求的方法定义和参数配置
     *
     * @param retrofit Retrofit 实例
     * @return API 服务接口实例
     */
    @Provides
    @Singleton
    fun provideApiService(retrofit: Retrofit): ApiService {
        // Retrofit builds the ApiService implementation from the interface's annotations, and
        // @Singleton keeps one per component.
        return retrofit.create(ApiService::class.java)
    }

    /**
     * 网络管理器提供者内部单例类
     * 确保网络管理器的单例性和线程安全
     */
    private object NetworkManagerProvider {
        @Volatile
        private var INSTANCE: NetworkManager? = null

        fun getInstance(context: Context): NetworkManager {
            // Double-checked locking: the volatile read skips the lock once set, and the inner
            // check avoids a second init.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: createNetworkManager(context).also {
                    INSTANCE = it
                }
            }
        }

        private fun createNetworkManager(context: Context): NetworkManager {
            // init(context) is skipped if NetworkManager is already initialised elsewhere.
            return if (NetworkManager.isInitialized()) {
                NetworkManager
            } else {
                NetworkManager.apply { init(context) }
            }
        }
    }

    /**
     * Retrofit 实例提供者内部单例类
     * 确保 Retrofit 的单例性和线程安全
     */
    private object RetrofitInstanceProvider {
        @Volatile
        private var INSTANCE: Retrofit? = null

        fun getInstance(context: Context): Retrofit {
            // Holds this lock while taking NetworkManagerProvider's lock. Lock order is always
            // Retrofit, then NetworkManager.
            // RetrofitInstance 本身是单例，NetworkManager.cleanup 后会重建（旧的缓存已关闭），所以每次取当前的
            return synchronized(this) {
                createRetrofitInstance(context).also {
                    INSTANCE = it
                }
            }
        }

        private fun createRetrofitInstance(context: Context): Retrofit {
            // Ensures NetworkManager's init(context) has run before RetrofitInstance is asked for
            // its Retrofit.
            NetworkManagerProvider.getInstance(context)
            return RetrofitInstance.getInstance(context).getRetrofit()
        }
    }
}
