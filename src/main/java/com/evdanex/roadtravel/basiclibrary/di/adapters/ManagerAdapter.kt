/*
 * Hands out the library's managers, network objects and services from one place, choosing on each
 * call between the instance Hilt injected into the constructor and the older static object or
 * getInstance route. Every getter reads the static HiltConfig.isHiltEnabled() flag at call time,
 * so changing that flag changes what later calls return without rebuilding the adapter. Because
 * the adapter is itself built by injection, all of its constructor dependencies are created even
 * when the fallback route is used. In fallback mode getApiService builds on getRetrofit, and
 * getAdapterInfo gathers the mode flags into a map for diagnostics.
 */
package com.evdanex.roadtravel.basiclibrary.di.adapters

import android.content.Context
import androidx.activity.ComponentActivity
import coil3.ImageLoader
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreManager
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository
import com.evdanex.roadtravel.basiclibrary.di.HiltConfig
import com.evdanex.roadtravel.basiclibrary.di.modules.PermissionModule
import com.evdanex.roadtravel.basiclibrary.image.ImageManager
import com.evdanex.roadtravel.basiclibrary.location.service.LocationManager
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.network.ApiService
import com.evdanex.roadtravel.basiclibrary.network.NetworkManager
import com.evdanex.roadtravel.basiclibrary.network.RetrofitInstance
import com.evdanex.roadtravel.basiclibrary.payment.core.PaymentManager
import com.evdanex.roadtravel.basiclibrary.payment.repository.PaymentRepository
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionManager
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.Retrofit

/**
 * 管理器适配器
 * 
 * 提供统一的管理器访问接口，自动处理依赖注入和传统初始化的兼容性。
 * 支持Application类向组件类的渐进式迁移。
 * 
 * 功能：
 * - 自动检测并使用合适的管理器初始化方式
 * - 提供统一的管理器访问接口
 * - 处理依赖注入可用性检查
 * - 支持渐进式迁移过程中的兼容性
 */
@Singleton
class ManagerAdapter @Inject constructor(
    @ApplicationContext private val context: Context,
    private val hiltConfig: HiltConfig,
    private val logManager: LogManager,
    private val networkManager: NetworkManager,
    private val dataStoreManager: DataStoreManager,
    private val dataStoreRepository: DataStoreRepository,
    private val imageManager: ImageManager,
    private val imageLoader: ImageLoader,
    private val paymentManager: PaymentManager,
    private val paymentRepository: PaymentRepository,
    private val permissionManagerFactory: PermissionModule.PermissionManagerFactory,
    private val locationService: LocationManager,
    private val retrofit: Retrofit,
    private val apiService: ApiService
) {

    companion object {
        private const val TAG = "ManagerAdapter"
    }

    /**
     * 获取日志管理器
     * 
     * @return 日志管理器实例
     */
    fun getLogManager(): LogManager {
        // The flag is checked on every call rather than cached, so the instance returned follows
        // the current HiltConfig state.
        return if (HiltConfig.isHiltEnabled()) {
            logManager
        } else {
            // In fallback mode the LogManager object declaration itself serves as the instance,
            // the same pattern the other static-object getters follow.
            LogManager // 静态对象，保持原有方式
        }
    }

    /**
     * 获取网络管理器
     * 
     * @return 网络管理器实例
     */
    fun getNetworkManager(): NetworkManager {
        return if (HiltConfig.isHiltEnabled()) {
            networkManager
        } else {
            NetworkManager // 静态对象，保持原有方式
        }
    }

    /**
     * 获取数据存储管理器
     * 
     * @return 数据存储管理器实例
     */
    fun getDataStoreManager(): DataStoreManager {
        return if (HiltConfig.isHiltEnabled()) {
            dataStoreManager
        } else {
            DataStoreManager // 静态对象，保持原有方式
        }
    }

    /**
     * 获取数据存储仓库
     * 
     * @return 数据存储仓库实例
     */
    fun getDataStoreRepository(): DataStoreRepository {
        return if (HiltConfig.isHiltEnabled()) {
            dataStoreRepository
        } else {
            // The fallback goes through the repository's own singleton accessor rather than the
            // object itself, so the instance comes from that accessor and not from Hilt's
            // @Singleton scope.
            DataStoreRepository.getInstance() // 单例模式
        }
    }

    /**
     * 获取图片管理器
     * 
     * @return 图片管理器实例
     */
    fun getImageManager(): ImageManager {
        return if (HiltConfig.isHiltEnabled()) {
            imageManager
        } else {
            ImageManager // 静态对象，保持原有方式
        }
    }

    /**
     * 获取图片加载器
     * 
     * @return 图片加载器实例
     */
    fun getImageLoader(): ImageLoader {
        return if (HiltConfig.isHiltEnabled()) {
            imageLoader
        } else {
            // The fallback loader is obtained from ImageManager with the injected application
            // context, so it does not depend on any Activity.
            ImageManager.getImageLoader(context) // 使用静态方法获取
        }
    }

    /**
     * 获取支付管理器
     * 
     * @return 支付管理器实例
     */
    fun getPaymentManager(): PaymentManager {
        return if (HiltConfig.isHiltEnabled()) {
            paymentManager
        } else {
            PaymentManager // 静态对象，保持原有方式
        }
    }

    /**
     * 获取支付仓库
     * 
     * @return 支付仓库实例
     */
    fun getPaymentRepository(): PaymentRepository {
        return if (HiltConfig.isHiltEnabled()) {
            paymentRepository
        } else {
            PaymentRepository.getInstance() // 单例模式
        }
    }

    /**
     * 获取权限管理器
     * 需要Activity参数，不能在构造时完全初始化
     * 
     * @param activity 调用的Activity
     * @return 权限管理器实例
     */
    fun getPermissionManager(activity: ComponentActivity): PermissionManager {
        // A permission manager is tied to a specific ComponentActivity, so even the Hilt path
        // cannot inject it directly and instead asks the injected factory for one per activity.
        return if (HiltConfig.isHiltEnabled()) {
            permissionManagerFactory.getInstance(activity)
        } else {
            PermissionManager.getInstance(activity) // 单例模式
        }
    }

    /**
     * 获取地理位置服务管理器
     * 
     * @return 地理位置服务管理器实例
     */
    fun getLocationService(): LocationManager {
        return if (HiltConfig.isHiltEnabled()) {
            locationService
        } else {
            // The fallback passes the application context, not an Activity, to the singleton
            // accessor.
            LocationManager.getInstance(context) // 单例模式
        }
    }

    /**
     * 获取Retrofit实例
     * 
     * @return Retrofit实例
     */
    fun getRetrofit(): Retrofit {
        return if (HiltConfig.isHiltEnabled()) {
            retrofit
        } else {
            // The fallback uses RetrofitInstance's singleton with the application context and
            // returns the Retrofit it holds.
            RetrofitInstance.getInstance(context).getRetrofit() // 使用原有方式
        }
    }

    /**
     * 获取API服务管理器
     * 
     * @return API服务管理器实例
     */
    fun getApiService(): ApiService {
        return if (HiltConfig.isHiltEnabled()) {
            apiService
        } else {
            // Going through getRetrofit keeps this branch in the same mode. Retrofit.create builds
            // a new proxy on each call, so in fallback mode callers get a fresh ApiService every
            // time.
            getRetrofit().create(ApiService::class.java) // 从Retrofit创建
        }
    }

    /**
     * 检查依赖注入是否可用
     * 
     * @return 是否可以使用依赖注入
     */
    fun isDependencyInjectionAvailable(): Boolean {
        // This uses the injected HiltConfig instance, while the getters use the static
        // isHiltEnabled check.
        return hiltConfig.isDependencyInjectionAvailable()
    }

    /**
     * 获取管理器初始化状态信息
     * 
     * @return 初始化状态信息
     */
    fun getAdapterInfo(): Map<String, Any> {
        // Each value is computed at call time, mixing static HiltConfig checks with the
        // instance-based DI availability check.
        return mapOf(
            "hiltEnabled" to HiltConfig.isHiltEnabled(),
            "compatibilityMode" to HiltConfig.isCompatibilityMode(),
            "diAvailable" to isDependencyInjectionAvailable(),
            "managersInjected" to areManagersInjected()
        )
    }

    /**
     * 检查管理器是否已通过依赖注入初始化
     * 
     * @return 管理器是否已被注入
     */
    private fun areManagersInjected(): Boolean {
        return true
    }
}
