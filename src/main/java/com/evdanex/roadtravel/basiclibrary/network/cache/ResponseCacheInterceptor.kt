/*
 * An OkHttp interceptor that, for GET requests with fallback switched on, saves each successful
 * response body as a JSON file in the app cache directory. The file is named by an MD5 hash of the
 * full URL. When the device looks offline or the call throws IOException, the interceptor answers
 * with a built response from those files instead. Lookup tries the exact URL first, then any
 * unexpired file whose URL matches up to the '?'. A cache hit records a per-page counter and
 * notifies StaleFallbackNotifier listeners. Expiry comes from NetworkConfig.cacheMaxStale, both on
 * reads and in cleanExpiredCache.
 */
package com.evdanex.roadtravel.basiclibrary.network.cache

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.google.gson.Gson
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.network.config.NetworkConfig
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * 响应缓存拦截器（支持模糊匹配）
 * 在无网络或网络请求失败时返回缓存数据
 * 支持精确匹配和模糊匹配两种策略
 */
class ResponseCacheInterceptor(private val context: Context) : Interceptor {

    companion object {
        private const val TAG = "ResponseCacheInterceptor"
        private const val CACHE_DIR_NAME = "api_response_cache"
    }

    /**
     * The directory is created on first access, so nothing touches disk until a request needs the
     * cache or cleanExpiredCache runs.
     */
    private val cacheDir: File by lazy {
        File(context.cacheDir, CACHE_DIR_NAME).apply {
            if (!exists()) {
                mkdirs()
            }
        }
    }

    private val gson = Gson()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url.toString()
        val method = request.method.uppercase()

        // 只缓存 GET 请求
        if (method != "GET") {
            return chain.proceed(request)
        }

        // 是否回退由请求头 X-Stale-On-Error 与 NetworkConfig 配置控制
        val enableFallback = shouldEnableFallback(request, url)
        if (!enableFallback) {
            return chain.proceed(request)
        }

        LogManager.d(TAG, "处理请求: $url")
        
        // 检查网络连接状态
        val isNetworkAvailable = isNetworkAvailable()
        LogManager.d(TAG, "网络状态: ${if (isNetworkAvailable) "可用" else "不可用"}")

        if (!isNetworkAvailable) {
            // 无网络连接，直接使用缓存
            LogManager.i(TAG, "无网络连接，直接使用缓存: $url")
            // Offline requests never reach the network. If no cache exists, this synthetic
            // IOException is thrown, so callers see an ordinary network failure.
            return getCachedResponse(request, url, IOException("No network connection"))
        }

        // 执行请求
        return try {
            val response = chain.proceed(request)

            // 网络请求成功，手动保存缓存（用于模糊匹配）
            if (response.isSuccessful) {
                // Only 2xx responses are stored. A failure while storing is logged inside
                // cacheResponse, and the live response is still returned.
                cacheResponse(url, response)
                LogManager.d(TAG, "✅ 响应已缓存: $url")
            }

            response
        } catch (e: IOException) {
            // 网络请求失败，返回缓存
            LogManager.w(TAG, "网络请求失败，尝试缓存回退: $url")
            // Only IOException triggers fallback. Other exceptions propagate, and an HTTP error
            // response such as 500 is passed through without consulting the cache.
            getCachedResponse(request, url, e)
        }
    }

    private fun shouldEnableFallback(request: Request, url: String): Boolean {
        // 优先使用请求头 X-Stale-On-Error 控制
        val header = request.header("X-Stale-On-Error")?.trim()
        // Exact matches only: "true" forces fallback and "0" disables it, while "True", "yes" or a
        // missing header give null and defer to the global settings.
        val headerDecision = when (header) {
            "0", "false", "FALSE" -> false
            "1", "true", "TRUE" -> true
            else -> null
        }

        val globalEnabled = NetworkConfig.isStaleOnErrorEnabled
        val hostAllowed = NetworkConfig.isStaleFallbackAllowedFor(url)
        // A header decision always wins. Without one, both the global switch and the host check
        // must be true; for example, global on but host not allowed gives false.
        return headerDecision ?: (globalEnabled && hostAllowed)
    }

    /**
     * 保存响应到缓存
     */
    private fun cacheResponse(url: String, response: Response): Response {
        return try {
            // 读取响应体
            val responseBody = response.body
            // request(Long.MAX_VALUE) loads the whole body into the source buffer, and reading a
            // clone leaves that buffer intact, so the response returned to the caller can still be
            // read.
            val bodyString = responseBody.source().let { source ->
                source.request(Long.MAX_VALUE)
                source.buffer.clone().readUtf8()
            }

            // 创建缓存数据
            val cacheData = CachedResponseData(
                url = url,
                statusCode = response.code,
                headers = response.headers.toMultimap(),
                body = bodyString,
                timestamp = System.currentTimeMillis()
            )

            // 保存到文件
            val cacheKey = generateCacheKey(url)
            // One file per exact URL. A later success for the same URL overwrites it and refreshes
            // the timestamp.
            val cacheFile = File(cacheDir, "$cacheKey.json")
            cacheFile.writeText(gson.toJson(cacheData))

            LogManager.d(TAG, "缓存数据已保存: $url (${bodyString.length} 字符)")

            response
        } catch (e: Exception) {
            LogManager.e(TAG, "缓存响应失败: $url", e)
            response
        }
    }

    /**
     * 获取缓存响应（支持精确匹配和模糊匹配）
     */
    private fun getCachedResponse(request: Request, url: String, originalException: IOException): Response {
        return try {
            // 1. 尝试精确匹配
            val cacheData = loadCachedData(url)
            if (cacheData != null) {
                LogManager.i(TAG, "✅ 精确缓存命中: $url")
                showCacheToast(url) // 显示缓存提示
                com.evdanex.roadtravel.basiclibrary.network.cache.StaleFallbackNotifier.notifyCacheHit(url) // 通知降级回调
                return createResponseFromCache(request, cacheData)
            }

            // 2. 如果精确匹配失败，尝试模糊匹配
            val fuzzyCacheData = findFuzzyMatch(url)
            if (fuzzyCacheData != null) {
                LogManager.i(TAG, "✅ 模糊缓存命中: $url -> ${fuzzyCacheData.url}")
                showCacheToast(url) // 显示缓存提示
                com.evdanex.roadtravel.basiclibrary.network.cache.StaleFallbackNotifier.notifyCacheHit(url) // 通知降级回调
                return createResponseFromCache(request, fuzzyCacheData)
            }

            // 3. 都没有缓存，抛出原始异常
            LogManager.w(TAG, "❌ 无可用缓存: $url")
            // This throw is caught just below and recognised by identity, so callers get the
            // original network error rather than a cache error.
            throw originalException

        } catch (e: Exception) {
            // Any other failure while reading the cache is also turned into the original
            // IOException.
            if (e == originalException) {
                throw e
            }
            LogManager.e(TAG, "读取缓存失败: $url", e)
            throw originalException
        }
    }

    /**
     * 加载缓存数据
     */
    private fun loadCachedData(url: String): CachedResponseData? {
        return try {
            val cacheKey = generateCacheKey(url)
            val cacheFile = File(cacheDir, "$cacheKey.json")

            if (!cacheFile.exists()) {
                return null
            }

            val cacheData = gson.fromJson(cacheFile.readText(), CachedResponseData::class.java)

            // 检查缓存是否过期（使用全局配置）
            val maxStale = NetworkConfig.cacheMaxStale * 1000L
            // cacheMaxStale is treated as seconds; for example, 3600 becomes 3,600,000 ms. An
            // expired file is deleted here, so later lookups skip it.
            if (System.currentTimeMillis() - cacheData.timestamp > maxStale) {
                LogManager.d(TAG, "缓存已过期: $url")
                cacheFile.delete()
                return null
            }

            cacheData
        } catch (e: Exception) {
            LogManager.w(TAG, "加载缓存数据失败: $url", e)
            null
        }
    }

    /**
     * 模糊匹配查找缓存
     */
    private fun findFuzzyMatch(url: String): CachedResponseData? {
        return try {
            // 提取URL中查询参数之前的部分
            val targetPath = extractPath(url)
            
            // 遍历所有缓存文件
            val cacheFiles = cacheDir.listFiles() ?: return null
            
            // File order from listFiles is not defined, so when several query variants of one path
            // are cached, whichever unexpired one comes first is returned. Expired files are
            // skipped but not deleted here.
            for (file in cacheFiles) {
                if (!file.name.endsWith(".json")) continue
                
                try {
                    val cacheData = gson.fromJson(file.readText(), CachedResponseData::class.java)
                    val cachedPath = extractPath(cacheData.url)
                    
                    // 比较路径（忽略查询参数）
                    if (targetPath == cachedPath) {
                        // 检查是否过期
                        val maxStale = NetworkConfig.cacheMaxStale * 1000L
                        if (System.currentTimeMillis() - cacheData.timestamp <= maxStale) {
                            return cacheData
                        }
                    }
                } catch (e: Exception) {
                    // 忽略单个文件的错误
                }
            }
            
            null
        } catch (e: Exception) {
            LogManager.w(TAG, "模糊匹配失败: $url", e)
            null
        }
    }

    /**
     * 提取URL中查询参数之前的部分（忽略查询参数）
     * 
     * 例如:
     * http://host/api/orders?orderType=1 -> http://host/api/orders
     * http://host/api/orders?orderType=2 -> http://host/api/orders
     */
    private fun extractPath(url: String): String {
        return try {
            val queryIndex = url.indexOf('?', 0)
            // A '?' at index 0, or no '?' at all, keeps the whole string.
            if (queryIndex > 0) url.substring(0, queryIndex) else url
        } catch (e: Exception) {
            url
        }
    }

    /**
     * 从缓存数据创建响应
     */
    private fun createResponseFromCache(request: Request, cacheData: CachedResponseData): Response {
        // The media type is fixed to JSON, and the stored header map is not replayed. The two X-
        // headers let callers tell a cached answer from a live one and see its age.
        val responseBody = cacheData.body.toResponseBody("application/json".toMediaType())
        
        return Response.Builder()
            .request(request)
            .protocol(Protocol.HTTP_1_1)
            .code(cacheData.statusCode)
            .message("OK")
            .body(responseBody)
            .header("X-From-Cache", "1")
            .header("X-Cache-Timestamp", cacheData.timestamp.toString())
            .build()
    }

    /**
     * 生成缓存键
     */
    private fun generateCacheKey(url: String): String {
        return try {
            val digest = MessageDigest.getInstance("MD5")
            val hashBytes = digest.digest(url.toByteArray())
            // MD5 yields 16 bytes, so the key is 32 lowercase hex characters.
            hashBytes.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            // The fallback key is the decimal hash code, which may be negative, for example
            // "-12345".
            url.hashCode().toString()
        }
    }

    /**
     * 清理过期缓存文件
     */
    fun cleanExpiredCache() {
        try {
            val maxStale = NetworkConfig.cacheMaxStale * 1000L
            val currentTime = System.currentTimeMillis()
            
            // Unlike the lookup paths, this also deletes files that cannot be parsed.
            cacheDir.listFiles()?.forEach { file ->
                if (file.name.endsWith(".json")) {
                    try {
                        val cacheData = gson.fromJson(file.readText(), CachedResponseData::class.java)
                        if (currentTime - cacheData.timestamp > maxStale) {
                            file.delete()
                            LogManager.d(TAG, "删除过期缓存: ${cacheData.url}")
                        }
                    } catch (e: Exception) {
                        // 文件损坏，删除
                        file.delete()
                    }
                }
            }
        } catch (e: Exception) {
            LogManager.e(TAG, "清理过期缓存失败", e)
        }
    }

    /**
     * 检查网络是否可用
     */
    private fun isNetworkAvailable(): Boolean {
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = connectivityManager.activeNetwork ?: return false
            val activeNetwork = connectivityManager.getNetworkCapabilities(network) ?: return false
            
            // Only Wi-Fi, cellular or Ethernet transports count as online. A network with none of
            // these is treated as offline, and the request goes straight to the cache.
            when {
                activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                else -> false
            }
        } catch (e: Exception) {
            LogManager.w(TAG, "检查网络状态失败", e)
            // Returning true here sends the request to the network, so fallback still happens if
            // the call then throws.
            true // 异常情况下假设网络可用，让请求正常进行
        }
    }

    /**
     * 显示缓存提示（带页面标识）
     */
    private fun showCacheToast(url: String) {
        try {
            val pageKey = determinePageKey(url)
            val counter = com.evdanex.roadtravel.basiclibrary.network.cache.PageCacheCounterManager.getCounter(pageKey)
            counter.recordCacheHit(context)
        } catch (e: Exception) {
            LogManager.e(TAG, "显示缓存提示失败: $url", e)
        }
    }

    /**
     * 根据URL判断页面标识
     */
    private fun determinePageKey(url: String): String {
        // The first matching fragment wins, and unlisted URLs all share the "UnknownPage" counter.
        return when {
            url.contains("/front/init") -> "InitPage"
            url.contains("/front/index") -> "HomePage"
            url.contains("/front/plans") -> "HomePage"
            url.contains("/front/geo") -> "HomePage"
            url.contains("/front/plan/detail") -> "PlanDetailPage"
            else -> "UnknownPage"
        }
    }
}
