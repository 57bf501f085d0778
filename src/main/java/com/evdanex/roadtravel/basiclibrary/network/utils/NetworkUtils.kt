/*
 * Android connectivity helpers plus in-flight request sharing. The checks read the active
 * network's capabilities from ConnectivityManager, and observeNetworkState turns system callbacks
 * into a Flow of NetworkState. deduplicateRequest uses the shared requestCache so that concurrent
 * calls with the same key run the request once. generateCacheKey builds such keys from a URL and
 * its parameters. getNetworkInfo combines availability, type and metering into one snapshot.
 */
package com.evdanex.roadtravel.basiclibrary.network.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * 网络状态监控和请求优化工具类
 */
object NetworkUtils {
    
    /**
     * Maps a key to the CompletableDeferred of the call now running for it. Entries are removed
     * when that call ends, so the map holds only in-flight work.
     */
    private val requestCache = ConcurrentHashMap<String, Any>()

    
    /**
     * 检查网络是否可用
     */
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        
        // Both INTERNET and VALIDATED are required, so a network that is up but has not passed the
        // system's connectivity check counts as unavailable.
        return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
               networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    
    /**
     * 获取网络类型
     */
    fun getNetworkType(context: Context): NetworkType {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return NetworkType.NONE
        val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: return NetworkType.NONE
        
        // Transports are tested in this order, so a network reporting both Wi-Fi and cellular is
        // reported as WIFI.
        return when {
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.MOBILE
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkType.ETHERNET
            else -> NetworkType.OTHER
        }
    }
    
    /**
     * 监听网络状态变化
     */
    fun observeNetworkState(context: Context): Flow<NetworkState> = callbackFlow {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // The type comes from the active network, which may differ from the network passed
                // in.
                trySend(NetworkState(isConnected = true, type = getNetworkType(context)))
            }
            
            override fun onLost(network: Network) {
                // On loss, report the state of whatever network remains active.
                trySend(NetworkState(isConnected = isNetworkAvailable(context), type = getNetworkType(context)))
            }
            
            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                // This uses the same test as isNetworkAvailable, but applied to the capabilities
                // of the network that changed rather than the active one.
                val isConnected = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                                networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                trySend(NetworkState(isConnected = isConnected, type = getNetworkType(context)))
            }
        }
        
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        
        // The callback is registered before the initial snapshot is sent. distinctUntilChanged
        // then drops consecutive equal states, such as that snapshot followed by a matching
        // onAvailable.
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
        
        // 发送当前状态
        trySend(NetworkState(isConnected = isNetworkAvailable(context), type = getNetworkType(context)))
        
        // The flow stays open until its collector cancels, and only then is the callback
        // unregistered.
        awaitClose {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        }
    }.distinctUntilChanged()
    
    /**
     * 请求去重
     */
    suspend fun <T> deduplicateRequest(
        key: String,
        request: suspend () -> T
    ): T {
        // 检查缓存中是否已有该key的结果
        val deferred = CompletableDeferred<T>()
        // putIfAbsent is atomic, so exactly one caller installs its deferred and runs the request,
        // and later callers receive that deferred.
        val existingRequest = requestCache.putIfAbsent(key, deferred)
        // An in-flight request is stored until it completes, so concurrent callers await its result.
        if (existingRequest != null) {
            // Waiters get the running call's result, or its exception rethrown by await.
            @Suppress("UNCHECKED_CAST")
            return (existingRequest as CompletableDeferred<T>).await()
        }
        
        // 执行请求并缓存结果
        return try {
            val result = request()
            deferred.complete(result)
            result
        } catch (e: Throwable) {
            // Completing exceptionally before rethrowing makes waiting callers fail with the same
            // error instead of waiting forever.
            deferred.completeExceptionally(e)
            throw e
        } finally {
            // 请求完成后清除缓存
            requestCache.remove(key, deferred)
        }
    }
    
    /**
     * 清除请求缓存
     */
    fun clearRequestCache() {
        // If this runs while a call is in flight, a new caller can start a second request for the
        // same key. The two-argument remove in deduplicateRequest removes an entry only if it
        // still holds that call's own deferred.
        requestCache.clear()
    }
    
    /**
     * 生成请求缓存key
     */
    fun generateCacheKey(url: String, params: Map<String, Any?>? = null): String {
        // Entries are sorted by key so that map order does not affect the key. For example, "/a"
        // with {b=2, a=1} becomes "/a?a=1&b=2", and null params give "/a?". The text's
        // String.hashCode, written in decimal, is the key.
        val paramString = params?.entries?.sortedBy { it.key }
            ?.joinToString("&") { "${it.key}=${it.value}" } ?: ""
        return "${url}?${paramString}".hashCode().toString()
    }
    
    /**
     * 检查是否为移动网络
     */
    fun isMobileNetwork(context: Context): Boolean {
        return getNetworkType(context) == NetworkType.MOBILE
    }
    
    /**
     * 检查是否为WiFi网络
     */
    fun isWifiNetwork(context: Context): Boolean {
        return getNetworkType(context) == NetworkType.WIFI
    }
    
    /**
     * 获取网络信息
     */
    fun getNetworkInfo(context: Context): NetworkInfo {
        val isAvailable = isNetworkAvailable(context)
        val type = getNetworkType(context)
        
        return NetworkInfo(
            isAvailable = isAvailable,
            type = type,
            typeName = type.displayName,
            isMetered = isMeteredNetwork(context)
        )
    }
    
    /**
     * 检查是否为计费网络
     */
    private fun isMeteredNetwork(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Reports whether the system treats the active network as metered.
        return connectivityManager.isActiveNetworkMetered
    }
}
