/*
 * Decides which java.net.Proxy outgoing connections should use. Detection reads the JVM properties
 * http.proxyHost and http.proxyPort, but only while the active network reports itself connected.
 * The host/port pair then flows through getSystemProxyInfo into isProxyEnabled, getSystemProxy and
 * logProxyStatus, and the first two apply the same test: non-empty host and positive port.
 * getProxyForRequest picks between Proxy.NO_PROXY and the detected HTTP proxy, and defaults to
 * direct. The object holds no state, so each call re-reads the properties, and lookup failures are
 * logged and treated as no proxy.
 */
package com.evdanex.roadtravel.basiclibrary.network.proxy

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager

import com.evdanex.roadtravel.basiclibrary.logger.LogManager

import java.net.InetSocketAddress
import java.net.Proxy

/**
 * 代理管理器
 * 提供网络代理相关的工具方法
 */
object ProxyManager {

    /**
     * 检测系统代理状态
     *
     * @param context 上下文
     * @return true表示检测到系统代理，false表示直连
     */
    fun isProxyEnabled(context: Context): Boolean {
        return try {
            val proxyInfo = getSystemProxyInfo(context)
            // A property pair that exists but has an unparsable port, e.g. "8080x", arrives here
            // as port 0 and so counts as no proxy.
            val hasProxy = proxyInfo != null && proxyInfo.host.isNotEmpty() && proxyInfo.port > 0
            
            LogManager.tag("Network").d("系统代理检测结果: $hasProxy")
            if (hasProxy) {
                // hasProxy being true implies proxyInfo is non-null, so this assertion cannot
                // throw.
                LogManager.tag("Network").d("代理信息: ${proxyInfo!!.host}:${proxyInfo.port}")
            }
            
            hasProxy
        } catch (e: Exception) {
            // Any failure, including one raised while logging, is reported as a direct connection.
            LogManager.tag("Network").w(e, "检测系统代理时发生错误")
            false
        }
    }

    /**
     * 获取系统代理信息
     *
     * @param context 上下文
     * @return 代理信息，如果未设置代理则返回null
     */
    private fun getSystemProxyInfo(context: Context): ProxyInfo? {
        return try {
            // 通过ConnectivityManager获取代理信息
            val connectivityManager = getProxyInfoFromConnectivityManager(context)
            // Only one source is consulted, so a null here falls through to the null below.
            if (connectivityManager != null) {
                return connectivityManager
            }

            null
        } catch (e: Exception) {
            LogManager.tag("Network").w(e, "获取系统代理信息失败")
            null
        }
    }

    /**
     * 通过ConnectivityManager获取代理信息
     */
    private fun getProxyInfoFromConnectivityManager(context: Context): ProxyInfo? {
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // The connectivity check only gates the lookup; the proxy itself is not read from this
            // NetworkInfo.
            val activeNetwork = connectivityManager.getNetworkInfo(connectivityManager.activeNetwork)
            
            // When the active network is not connected, the result is no proxy even if the
            // properties are set.
            if (activeNetwork?.isConnected == true) {
                // 尝试从系统属性获取代理信息
                val httpProxyHost = System.getProperty("http.proxyHost")
                val httpProxyPort = System.getProperty("http.proxyPort")
                
                if (!httpProxyHost.isNullOrEmpty() && !httpProxyPort.isNullOrEmpty()) {
                    // A non-numeric port becomes 0 rather than throwing, and callers then reject
                    // it through their port > 0 test.
                    return ProxyInfo(httpProxyHost, httpProxyPort.toIntOrNull() ?: 0)
                }
            }
            
            null
        } catch (e: Exception) {
            LogManager.tag("Network").w(e, "从ConnectivityManager获取代理信息失败")
            null
        }
    }

    /**
     * 通过WifiManager获取代理信息
     */
    private fun getProxyInfoFromWifiManager(context: Context): ProxyInfo? {
        return try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            if (wifiManager.connectionInfo != null) {
                // 从系统属性获取代理信息
                val wifiProxyHost = System.getProperty("http.proxyHost")
                val wifiProxyPort = System.getProperty("http.proxyPort")
                
                if (!wifiProxyHost.isNullOrEmpty() && !wifiProxyPort.isNullOrEmpty()) {
                    return ProxyInfo(wifiProxyHost, wifiProxyPort.toIntOrNull() ?: 0)
                }
            }
            
            null
        } catch (e: Exception) {
            LogManager.tag("Network").w(e, "从WifiManager获取代理信息失败")
            null
        }
    }

    /**
     * 获取直连代理（绕过系统代理）
     *
     * @return 直连代理配置
     */
    fun getDirectConnectionProxy(): Proxy {
        LogManager.tag("Network").d("使用直连配置（绕过系统代理）")
        // Connections opened with NO_PROXY skip any ProxySelector and connect directly.
        return Proxy.NO_PROXY
    }

    /**
     * 获取系统代理配置
     *
     * @param context 上下文
     * @return 系统代理配置，如果未设置则返回直连
     */
    fun getSystemProxy(context: Context): Proxy {
        val proxyInfo = getSystemProxyInfo(context)
        return if (proxyInfo != null && proxyInfo.host.isNotEmpty() && proxyInfo.port > 0) {
            LogManager.tag("Network").d("使用系统代理: ${proxyInfo.host}:${proxyInfo.port}")
            // InetSocketAddress throws IllegalArgumentException for a port above 65535, and
            // nothing in this method catches it.
            Proxy(Proxy.Type.HTTP, InetSocketAddress(proxyInfo.host, proxyInfo.port))
        } else {
            LogManager.tag("Network").d("系统未设置代理，使用直连")
            Proxy.NO_PROXY
        }
    }

    /**
     * 判断是否应该使用直连（基于应用配置）
     *
     * @param context 上下文
     * @param forceDirectConnection 是否强制直连
     * @return 应该使用的代理配置
     */
    fun getProxyForRequest(context: Context, forceDirectConnection: Boolean = true): Proxy {
        // Because the default is true, a caller that passes only a context gets a direct
        // connection; the system proxy is consulted only on an explicit false.
        return if (forceDirectConnection) {
            getDirectConnectionProxy()
        } else {
            getSystemProxy(context)
        }
    }

    /**
     * 记录代理状态信息到日志
     *
     * @param context 上下文
     */
    fun logProxyStatus(context: Context) {
        try {
            // Detection runs twice here, once inside isProxyEnabled and once directly, and both
            // read the same properties.
            val hasProxy = isProxyEnabled(context)
            val proxyInfo = getSystemProxyInfo(context)
            
            LogManager.tag("Network").i("=== 代理状态信息 ===")
            LogManager.tag("Network").i("系统代理启用: $hasProxy")
            // The raw pair is printed whenever one was found, even one that failed the validity
            // test, such as port 0.
            if (proxyInfo != null) {
                LogManager.tag("Network").i("代理地址: ${proxyInfo.host}")
                LogManager.tag("Network").i("代理端口: ${proxyInfo.port}")
            }
            // This line is printed unconditionally, whatever state was detected.
            LogManager.tag("Network").i("应用配置: 强制直连")
            LogManager.tag("Network").i("==================")
        } catch (e: Exception) {
            // Errors are only logged, so nothing thrown inside the try escapes this method.
            LogManager.tag("Network").w(e, "记录代理状态信息时发生错误")
        }
    }

    /**
     * 代理信息数据类
     */
    private data class ProxyInfo(
        val host: String,
        val port: Int
    )
}
