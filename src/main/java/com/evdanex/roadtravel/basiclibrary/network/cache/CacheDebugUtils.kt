/*
 * Probes the OkHttp response cache behind NetworkManager's Retrofit client without going to the
 * network, using onlyIfCached requests that OkHttp answers with a synthetic 504 when no stored
 * response fits. checkCacheForUrl accepts a cached entry of any age, testCacheFallback limits
 * staleness, getCacheStats reads the cache counters, and logCacheDebugInfo runs all three in turn.
 * Every method catches exceptions and reports them in its return value instead of throwing.
 */
package com.evdanex.roadtravel.basiclibrary.network.cache

import android.content.Context

import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.network.NetworkManager

import java.util.concurrent.TimeUnit

import okhttp3.CacheControl
import okhttp3.Request

/**
 * 缓存调试工具类
 */
object CacheDebugUtils {
    private const val TAG = "CacheDebugUtils"
    
    /**
     * 检查指定URL是否有缓存
     */
    fun checkCacheForUrl(context: Context, url: String): CacheCheckResult {
        return try {
            val retrofit = NetworkManager.getRetrofitInstance(context)
            val okHttpClient = retrofit.getOkHttpClient()
            
            // 构建一个只使用缓存的请求
            val cacheOnlyRequest = Request.Builder()
                .url(url)
                .cacheControl(
                    CacheControl.Builder()
                        .onlyIfCached()
                        .maxStale(Int.MAX_VALUE, TimeUnit.SECONDS)
                        .build()
                )
                .build()
            
            // execute blocks the calling thread until the cache lookup completes, and the maximal
            // maxStale means a stored response is accepted however old it is.
            val call = okHttpClient.newCall(cacheOnlyRequest)
            val response = call.execute()
            
            // Any code other than the 504 that OkHttp synthesizes for an unsatisfiable
            // onlyIfCached request means a cached response was found.
            val result = if (response.code != 504) {
                CacheCheckResult(
                    hasCache = true,
                    url = url,
                    responseCode = response.code,
                    cacheControl = response.header("Cache-Control"),
                    lastModified = response.header("Last-Modified"),
                    etag = response.header("ETag")
                )
            } else {
                CacheCheckResult(
                    hasCache = false,
                    url = url,
                    responseCode = 504
                )
            }
            
            // The result keeps only the header strings, so releasing the response here leaves the
            // result usable.
            response.close()
            result
            
        } catch (e: Exception) {
            LogManager.e(TAG, "检查缓存失败: $url", e)
            CacheCheckResult(
                hasCache = false,
                url = url,
                error = e.message
            )
        }
    }
    
    /**
     * 测试缓存回退功能
     */
    fun testCacheFallback(context: Context, url: String, maxStaleSeconds: Int = 86400): CacheFallbackResult {
        // The default maxStaleSeconds of 86400 accepts entries up to one day past their freshness;
        // an older entry yields 504 and success false.
        return try {
            val retrofit = NetworkManager.getRetrofitInstance(context)
            val okHttpClient = retrofit.getOkHttpClient()
            
            // 测试过期缓存回退
            val fallbackRequest = Request.Builder()
                .url(url)
                .cacheControl(
                    CacheControl.Builder()
                        .onlyIfCached()
                        .maxStale(maxStaleSeconds, TimeUnit.SECONDS)
                        .build()
                )
                .build()
            
            val call = okHttpClient.newCall(fallbackRequest)
            val response = call.execute()
            
            // fromCache is true when the response carries a cache response, which a served
            // onlyIfCached hit does.
            val result = CacheFallbackResult(
                success = response.code != 504,
                url = url,
                responseCode = response.code,
                fromCache = response.cacheResponse != null,
                cacheControl = response.header("Cache-Control")
            )
            
            response.close()
            result
            
        } catch (e: Exception) {
            LogManager.e(TAG, "测试缓存回退失败: $url", e)
            CacheFallbackResult(
                success = false,
                url = url,
                error = e.message
            )
        }
    }
    
    /**
     * 获取缓存统计信息
     */
    fun getCacheStats(context: Context): String {
        return try {
            val retrofit = NetworkManager.getRetrofitInstance(context)
            val cache = retrofit.getNetworkCache().getCache()
            
            val size = formatBytes(cache.size())
            val maxSize = formatBytes(cache.maxSize())
            val hitCount = cache.hitCount()
            val requestCount = cache.requestCount()
            val networkCount = cache.networkCount()
            // Zero requests gives N/A instead of dividing by zero, and 3 hits out of 4 requests
            // formats as 75.0%.
            val hitRate = if (cache.requestCount() > 0) {
                "%.1f%%".format(cache.hitCount() * 100.0 / cache.requestCount())
            } else {
                "N/A"
            }
            
            """
            缓存统计:
            - 大小: $size / $maxSize
            - 命中次数: $hitCount
            - 请求次数: $requestCount
            - 网络请求次数: $networkCount
            - 命中率: $hitRate
            """.trimIndent()
            
        } catch (e: Exception) {
            "获取缓存统计失败: ${e.message}"
        }
    }
    
    /**
     * 格式化字节数
     */
    private fun formatBytes(bytes: Long): String {
        // Uses binary units: 512 gives "512 B", 1536 gives "1.5 KB" and 1048576 gives "1.0 MB".
        val kb = bytes / 1024.0
        val mb = kb / 1024.0
        return when {
            mb >= 1 -> "%.1f MB".format(mb)
            kb >= 1 -> "%.1f KB".format(kb)
            else -> "$bytes B"
        }
    }
    
    /**
     * 打印缓存调试信息
     */
    fun logCacheDebugInfo(context: Context, url: String) {
        // Each step handles its own errors, so the later steps and the closing line are still
        // logged when an earlier probe fails; results are logged through their data class
        // toString.
        LogManager.d(TAG, "=== 缓存调试信息 ===")
        LogManager.d(TAG, "URL: $url")
        
        val checkResult = checkCacheForUrl(context, url)
        LogManager.d(TAG, "缓存检查: $checkResult")
        
        val fallbackResult = testCacheFallback(context, url)
        LogManager.d(TAG, "回退测试: $fallbackResult")
        
        val statsResult = getCacheStats(context)
        LogManager.d(TAG, statsResult)
        
        LogManager.d(TAG, "=== 缓存调试结束 ===")
    }
}
