/*
 * Serves a stale cached response for a GET when the network call throws an IOException. The chain
 * is first run normally. On failure it is run again with an only-if-cached, max-stale
 * Cache-Control header. If that cache lookup misses, it is retried once more on a URL stripped to
 * a few kept query parameters. Whether the fallback runs comes from NetworkConfig's global switch
 * and URL rule, unless the X-Stale-On-Error header overrides both. Successful fallbacks are
 * flagged with response headers and reported to StaleFallbackNotifier.
 */
package com.evdanex.roadtravel.basiclibrary.network.cache

import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.network.config.NetworkConfig
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.CacheControl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * 网络失败时的“陈旧缓存回退”拦截器。
 * - 仅在首调抛出 IOException 时尝试从缓存返回陈旧响应。
 * - 只处理 GET 请求，且仅当 NetworkConfig 开启回退并且规则允许时生效（可被请求头 X-Stale-On-Error 覆盖）。
 */
class StaleOnErrorInterceptor : Interceptor {
    companion object {
        private const val TAG = "StaleOnErrorInterceptor"
    }
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url.toString()
        val method = request.method.uppercase(Locale.ROOT)
        
        LogManager.d(TAG, "处理请求: $method $url")
        
        // 调用级覆盖：允许通过 Header 关闭/开启陈旧回退
        val overrideHeader = request.header("X-Stale-On-Error")?.trim()
        // Only the exact trimmed strings listed here count, so "True" or "yes" gives null and
        // leaves the decision to the config.
        val overrideEnabled: Boolean? = when (overrideHeader) {
            "1", "true", "TRUE" -> true
            "0", "false", "FALSE" -> false
            else -> null
        }
        val ruleAllowed = NetworkConfig.isStaleFallbackAllowedFor(url)
        val staleEnabled = NetworkConfig.isStaleOnErrorEnabled
        // An explicit header wins over both settings: "1" enables the fallback even when the
        // global switch is off, and "0" disables it even when the rule allows it.
        val effectiveEnabled = overrideEnabled ?: (staleEnabled && ruleAllowed)

        LogManager.d(TAG, "回退配置 - 方法:$method, 全局开关:$staleEnabled, 规则允许:$ruleAllowed, Header覆盖:$overrideEnabled, 最终启用:$effectiveEnabled")

        // 仅 GET 生效
        if (method != "GET" || !effectiveEnabled) {
            LogManager.d(TAG, "跳过回退逻辑: 方法=$method, 启用=$effectiveEnabled")
            // Requests skipped here go straight through, and any exception from them propagates
            // untouched.
            return chain.proceed(request)
        }

        // 首调尝试网络：如果网络失败，再从缓存返回陈旧
        try {
            LogManager.d(TAG, "开始网络请求: $url")
            // Only an IOException from this call leads to the cache fallback.
            val networkResponse = chain.proceed(request)
            LogManager.d(TAG, "网络请求成功: $url, 状态码: ${networkResponse.code}")
            return networkResponse
        } catch (e: IOException) {
            LogManager.w(TAG, "网络请求失败: $url, 异常: ${e.javaClass.simpleName}: ${e.message}")
            
            // 请求头可覆盖最大陈旧时间
            val maxStaleHeaderRaw = request.header("X-Cache-Max-Stale")
            val maxStaleOverride = maxStaleHeaderRaw?.toIntOrNull()
            // A header such as "120" gives 120 seconds. A missing or non-integer header such as
            // "2m" falls back to NetworkConfig.cacheMaxStale. The value must not be negative for
            // CacheControl.Builder.maxStale.
            val maxStaleSeconds = maxStaleOverride ?: NetworkConfig.cacheMaxStale
            
            LogManager.d(TAG, "尝试缓存回退: $url, maxStale=${maxStaleSeconds}秒")
            
            // With only-if-cached, OkHttp's cache answers without touching the network. With
            // max-stale, it accepts entries up to this many seconds past expiry.
            val cacheControl = CacheControl.Builder()
                .onlyIfCached()
                .maxStale(maxStaleSeconds, TimeUnit.SECONDS)
                .build()
            
            // The conditional headers are stripped because, if they were present, OkHttp's cache
            // strategy would want a network revalidation, which only-if-cached turns into a miss.
            // The caller's own Cache-Control is replaced by the one built above.
            val cacheRequest = request.newBuilder()
                .removeHeader("Pragma")
                .removeHeader("Cache-Control")
                .removeHeader("If-None-Match")
                .removeHeader("If-Modified-Since")
                .removeHeader("Authorization")
                .removeHeader("token")
                .header("Cache-Control", cacheControl.toString())
                .build()

            LogManager.d(TAG, "缓存请求头: ${cacheRequest.header("Cache-Control")}")
            LogManager.d(TAG, "缓存请求URL: ${cacheRequest.url}")
            
            // Every throw inside this block lands in the catch below, including the rethrow of e
            // after a miss and the exception from trySimplifiedCache. The caller therefore always
            // ends with the original IOException.
            try {
                val staleResponse: Response = chain.proceed(cacheRequest)
                LogManager.d(TAG, "缓存请求响应: 状态码=${staleResponse.code}")
                
                // A 504 is the synthetic response OkHttp produces when an only-if-cached request
                // finds no usable entry.
                if (staleResponse.code == 504) {
                    // 缓存未命中，尝试简化URL进行缓存查找
                    LogManager.w(TAG, "无可用缓存: $url")
                    staleResponse.close()
                    val simplifiedUrl = simplifyUrlForCache(url)
                    // The lookup is retried only when simplification actually changed the URL.
                    // Otherwise a second lookup would be identical.
                    if (simplifiedUrl != url) {
                        LogManager.d(TAG, "尝试简化URL缓存查找: $simplifiedUrl")
                        return trySimplifiedCache(chain, request, simplifiedUrl, maxStaleSeconds, e)
                    }
                    throw e
                }
                
                LogManager.i(TAG, "✅ 缓存回退成功: $url")
                
                // 通知缓存回退事件
                com.evdanex.roadtravel.basiclibrary.network.cache.StaleFallbackNotifier.notifyCacheHit(url)
                
                // The X-Stale-From-Cache header lets callers tell a fallback response from a live
                // one.
                return staleResponse.newBuilder()
                    .header("X-Stale-From-Cache", "1")
                    .build()
            } catch (cacheException: Exception) {
                LogManager.e(TAG, "缓存请求也失败: $url, 异常: ${cacheException.javaClass.simpleName}: ${cacheException.message}")
                throw e
            }
        } catch (e: Exception) {
            // This handles non-IO exceptions from the first proceed. Exceptions rethrown inside
            // the IOException handler do not reach this catch.
            LogManager.e(TAG, "非IO异常: $url, 异常: ${e.javaClass.simpleName}: ${e.message}")
            throw e
        }
    }

    /**
     * 简化URL用于缓存查找
     * 移除变化的参数（如时间戳），保留关键的业务参数
     */
    private fun simplifyUrlForCache(url: String): String {
        try {
            // An unparseable URL is returned unchanged, which makes the caller skip the simplified
            // lookup.
            val httpUrl = url.toHttpUrlOrNull() ?: return url
            val pathSegments = httpUrl.pathSegments
            val builder = httpUrl.newBuilder()
            
            // 移除所有查询参数
            for (i in httpUrl.querySize - 1 downTo 0) {
                // The parameter names are read from the unmodified httpUrl, so the indices stay
                // valid while the builder changes. A repeated name is removed on its first visit.
                builder.removeAllQueryParameters(httpUrl.queryParameterName(i))
            }
            
            // 只保留关键的业务参数
            if (url.contains("/front/init")) {
                // 只保留zone_id参数
                val zoneId = httpUrl.queryParameter("zone_id")
                if (zoneId != null) {
                    builder.addQueryParameter("zone_id", zoneId)
                }
            } else if (url.contains("/front/index")) {
                // 只保留zone_id参数
                val zoneId = httpUrl.queryParameter("zone_id")
                if (zoneId != null) {
                    builder.addQueryParameter("zone_id", zoneId)
                }
            } else if (url.contains("/front/geo")) {
                // 只保留坐标参数
                val queryLat = httpUrl.queryParameter("query_lat")
                val queryLng = httpUrl.queryParameter("query_lng")
                if (queryLat != null) {
                    builder.addQueryParameter("query_lat", queryLat)
                }
                if (queryLng != null) {
                    builder.addQueryParameter("query_lng", queryLng)
                }
            } else if (url.contains("/front/plans")) {
                // 只保留hot_tag参数
                val hotTag = httpUrl.queryParameter("hot_tag")
                if (hotTag != null) {
                    builder.addQueryParameter("hot_tag", hotTag)
                }
            }
            
            // Paths matching none of the branches end up with no query string at all.
            return builder.build().toString()
        } catch (e: Exception) {
            LogManager.w(TAG, "URL简化失败: $url", e)
            return url
        }
    }

    /**
     * 尝试使用简化URL进行缓存查找
     */
    private fun trySimplifiedCache(
        chain: Interceptor.Chain,
        originalRequest: Request,
        simplifiedUrl: String,
        maxStaleSeconds: Int,
        originalException: IOException
    ): Response {
        try {
            // 使用简化的URL构建缓存请求
            val cacheControl = CacheControl.Builder()
                .onlyIfCached()
                .maxStale(maxStaleSeconds, TimeUnit.SECONDS)
                .build()
            
            // This mirrors the first cache request but points it at the simplified URL, so it hits
            // a cache entry stored under that URL.
            val simplifiedRequest = originalRequest.newBuilder()
                .url(simplifiedUrl)
                .removeHeader("Pragma")
                .removeHeader("Cache-Control")
                .removeHeader("If-None-Match")
                .removeHeader("If-Modified-Since")
                .removeHeader("Authorization")
                .removeHeader("token")
                .header("Cache-Control", cacheControl.toString())
                .build()
            
            val response = chain.proceed(simplifiedRequest)
            LogManager.d(TAG, "简化URL缓存响应: 状态码=${response.code}")
            
            if (response.code == 504) {
                LogManager.w(TAG, "简化URL也无缓存: $simplifiedUrl")
                response.close()
                // This miss is thrown inside the try, so the catch below rethrows the same
                // original exception after logging.
                throw originalException
            }
            
            LogManager.i(TAG, "✅ 简化URL缓存回退成功: $simplifiedUrl")
            com.evdanex.roadtravel.basiclibrary.network.cache.StaleFallbackNotifier.notifyCacheHit(simplifiedUrl)
            
            // X-Stale-Simplified-URL additionally marks that the body belongs to a different URL
            // than the one requested.
            return response.newBuilder()
                .header("X-Stale-From-Cache", "1")
                .header("X-Stale-Simplified-URL", "1")
                .build()
        } catch (cacheException: Exception) {
            LogManager.e(TAG, "简化URL缓存也失败: $simplifiedUrl, 异常: ${cacheException.message}")
            throw originalException
        }
    }
}
