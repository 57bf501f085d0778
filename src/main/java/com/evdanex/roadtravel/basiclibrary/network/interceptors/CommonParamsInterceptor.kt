/*
 * Adds shared query parameters to requests. Ordinary calls get zone_id, lat, lng, channel and
 * app_version. Login, refresh, register and front-login URLs get only channel and app_version.
 * Zone and coordinates are read from DataStoreRepository by blocking the OkHttp thread. The
 * selected zone is preferred, then the initial zone, then a fixed zone and point. Any exception
 * during that read switches every value to the DEFAULT_* constants. A parameter already present in
 * the URL is never overwritten.
 */
package com.evdanex.roadtravel.basiclibrary.network.interceptors

import android.content.Context
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * 公共参数拦截器
 * 自动添加区域等公共参数到每个请求
 * 从DataStore中获取最新的区域和位置数据
 */
class CommonParamsInterceptor(
    private val context: Context
) : Interceptor {

    /**
     * Lazy, so the repository instance is fetched on the first ordinary request rather than at
     * construction.
     */
    private val dataStoreRepository by lazy { 
        DataStoreRepository.getInstance() 
    }

    companion object {
        private const val TAG = "CommonParamsInterceptor"
        
        // 公共参数键名
        private const val PARAM_ZONE_ID = "zone_id"
        private const val PARAM_LAT = "lat"
        private const val PARAM_LNG = "lng"
        private const val PARAM_CHANNEL = "channel"
        private const val PARAM_APP_VERSION = "app_version"
        
        // 默认值
        private const val DEFAULT_ZONE_ID = 1
        /**
         * DEFAULT_ZONE_ID, DEFAULT_LAT and DEFAULT_LNG are used only in getCommonParams' catch
         * branch; when the store just has no zone, zone 7 and fixed coordinates are used instead.
         */
        private const val DEFAULT_LAT = 0.0
        private const val DEFAULT_LNG = 0.0
        private const val DEFAULT_CHANNEL = "android"
        private const val DEFAULT_APP_VERSION = "1.0.0"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        
        // 如果是登录请求，只添加 channel 参数，不添加 App 端区域选择参数
        if (isAuthRequest(originalRequest)) {
            // Auth requests skip the DataStore read entirely, so no zone or location is attached
            // to them.
            return chain.proceed(addChannelParam(originalRequest))
        }
        
        // 普通请求：添加完整的公共参数
        val requestWithCommonParams = addCommonParams(originalRequest)
        return chain.proceed(requestWithCommonParams)
    }

    /**
     * 添加公共参数到请求
     */
    private fun addCommonParams(request: Request): Request {
        val originalUrl = request.url
        val urlBuilder = originalUrl.newBuilder()
        
        // 获取公共参数
        val commonParams = getCommonParams()
        
        // 只添加不存在的公共参数
        for ((key, value) in commonParams) {
            // 检查参数是否已存在
            if (originalUrl.queryParameter(key) == null) {
                // A key already in the URL wins: a URL carrying zone_id=3 keeps 3, and only the
                // missing keys are appended.
                urlBuilder.addQueryParameter(key, value)
            }
        }
        
        val newUrl = urlBuilder.build()
        LogManager.d(TAG, "添加公共参数: ${request.method} $newUrl")
        
        return request.newBuilder()
            .url(newUrl)
            .build()
    }

    /**
     * 添加 channel 参数到登录请求
     * 已带 channel 参数的请求原样返回
     */
    private fun addChannelParam(request: Request): Request {
        val originalUrl = request.url
        if (originalUrl.queryParameter(PARAM_CHANNEL) != null) {
            // If channel is already present, the request is returned as-is, even when app_version
            // is missing.
            return request
        }
        
        // 只添加 channel 参数，不添加区域选择参数
        val urlBuilder = originalUrl.newBuilder()
            .addQueryParameter(PARAM_CHANNEL, DEFAULT_CHANNEL)
        
        // 添加 app_version 参数（可选）
        if (originalUrl.queryParameter(PARAM_APP_VERSION) == null) {
            urlBuilder.addQueryParameter(PARAM_APP_VERSION, getAppVersion())
        }
        
        val newUrl = urlBuilder.build()
        LogManager.d(TAG, "添加channel参数: ${request.method} $newUrl")
        
        return request.newBuilder()
            .url(newUrl)
            .build()
    }

    /**
     * 获取公共参数
     * 从DataStore中获取最新的区域和位置数据
     */
    private fun getCommonParams(): Map<String, String> {
        return try {
            // The four DataStore reads run sequentially inside runBlocking, blocking the network
            // thread until all of them return.
            runBlocking {
                // 优先使用选中的位置，如果没有选中位置则使用初始位置
                val selectedZoneId = dataStoreRepository.getSelectedZoneId()
                val selectedLocation = dataStoreRepository.getSelectedLocation()
                val initZoneId = dataStoreRepository.getInitZoneId()
                val initLocation = dataStoreRepository.getInitLocation()
                
                val zoneId: Int
                val location: Pair<Double, Double>
                
                // Pair.toList() always has two elements, so this branch is chosen by
                // selectedZoneId != 0 alone. For example, selected 0 and init 5 gives zone 5 with
                // initLocation, while selected 0 and init 0 gives zone 7.
                if (selectedZoneId != 0 && selectedLocation.toList().isNotEmpty()) {
                    // 使用选中的位置信息
                    zoneId = selectedZoneId
                    location = selectedLocation
                } else if (initZoneId == 0) {
                    // 如果初始位置也没有，使用默认值
                    zoneId = 7
                    location = (31.231706 to 121.472644) // 上海市中心
                } else {
                    // 使用初始位置信息
                    zoneId = initZoneId
                    // initLocation is used as read, with no check on its coordinates.
                    location = initLocation
                }
                
                // Values are sent as their toString() forms, for example zone 7 becomes "7" and
                // lat 31.231706 becomes "31.231706".
                mapOf(
                    PARAM_ZONE_ID to zoneId.toString(),
                    PARAM_LAT to location.first.toString(),
                    PARAM_LNG to location.second.toString(),
                    PARAM_CHANNEL to DEFAULT_CHANNEL,
                    PARAM_APP_VERSION to getAppVersion()
                )
            }
        } catch (e: Exception) {
            LogManager.e(TAG, "获取公共参数失败，使用默认值", e)
            mapOf(
                PARAM_ZONE_ID to DEFAULT_ZONE_ID.toString(),
                PARAM_LAT to DEFAULT_LAT.toString(),
                PARAM_LNG to DEFAULT_LNG.toString(),
                PARAM_CHANNEL to DEFAULT_CHANNEL,
                PARAM_APP_VERSION to DEFAULT_APP_VERSION
            )
        }
    }

    /**
     * 获取应用版本号
     */
    private fun getAppVersion(): String {
        return try {
            // Flags 0 asks only for basic package info; a null versionName or a lookup exception
            // both fall back to DEFAULT_APP_VERSION.
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName ?: DEFAULT_APP_VERSION
        } catch (e: Exception) {
            LogManager.e(TAG, "获取应用版本号失败，使用默认值", e)
            DEFAULT_APP_VERSION
        }
    }

    /**
     * 判断是否是登录相关的请求
     */
    private fun isAuthRequest(request: Request): Boolean {
        val url = request.url.toString()
        // This list also includes /front/login, which AuthInterceptor does not treat as an auth
        // path, so such requests still get the token header but only channel and app_version here.
        return url.contains("/auth/login") ||
                url.contains("/auth/refresh") ||
                url.contains("/auth/register") ||
        url.contains("/front/login")
    }
}
