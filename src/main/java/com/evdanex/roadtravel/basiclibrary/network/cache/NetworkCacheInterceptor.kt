package com.evdanex.roadtravel.basiclibrary.network.cache

import com.evdanex.roadtravel.basiclibrary.network.config.NetworkConfig
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 为成功的网络响应添加缓存控制头
 */
class NetworkCacheInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)

        // 只缓存成功的响应
        if (!response.isSuccessful) {
            return response
        }

        // 添加缓存控制头
        return response.newBuilder()
            .header("Cache-Control", "public, max-age=${NetworkConfig.cacheMaxAge}")
            .removeHeader("Pragma")
            .build()
    }
}
