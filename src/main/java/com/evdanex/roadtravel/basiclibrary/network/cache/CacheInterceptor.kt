package com.evdanex.roadtravel.basiclibrary.network.cache

import com.evdanex.roadtravel.basiclibrary.network.config.NetworkConfig
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * 缓存拦截器
 * 自动管理OkHttp请求和响应的缓存策略
 */
class CacheInterceptor(
    private val defaultCacheConfig: CacheConfig = CacheConfig()
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        
        // 根据请求特征选择缓存策略
        val cacheConfig = getCacheConfigFromRequest(request) ?: defaultCacheConfig
        
        // 应用缓存策略到请求
        val modifiedRequest = request.newBuilder()
            .cacheControl(cacheConfig.toCacheControl())
        
        // 添加自定义请求头
        cacheConfig.customHeaders.forEach { (key, value) ->
            modifiedRequest.header(key, value)
        }
        
        // Custom headers are set after cacheControl, and header() replaces earlier values of the
        // same name, so a Cache-Control entry in customHeaders wins over the strategy's one.
        val response = chain.proceed(modifiedRequest.build())
        
        // 修改响应头，强制缓存
        return response.newBuilder()
            .header("Cache-Control", "public, max-age=${cacheConfig.maxAge}")
            .removeHeader("Pragma") // 移除Pragma头
            .build()
    }
    
    /**
     * 从请求中获取缓存配置
     */
    private fun getCacheConfigFromRequest(request: Request): CacheConfig? {
        // 根据请求头判断使用哪种缓存策略
        val cacheStrategy = request.header("X-Cache-Strategy")
        val maxAge = request.header("X-Cache-Max-Age")
        val maxStale = request.header("X-Cache-Max-Stale")
        
        // Only X-Cache-Strategy switches to a per-request config; age headers sent without it are
        // ignored.
        return if (cacheStrategy != null) {
            CacheConfig(
                strategy = try {
                    // Matching is case-insensitive, so "cache_first" selects CACHE_FIRST.
                    CacheStrategy.valueOf(cacheStrategy.uppercase())
                } catch (e: IllegalArgumentException) {
                    // This return leaves the whole function, so an unrecognised name falls back to
                    // the default config and ignores the age headers.
                    return null
                },
                maxAge = maxAge?.toIntOrNull() ?: NetworkConfig.cacheMaxAge,
                maxStale = maxStale?.toIntOrNull() ?: NetworkConfig.cacheMaxStale
            )
        } else {
            null
        }
    }
}
