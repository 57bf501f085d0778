/*
 * Drives a single WebView for an activity. It records the page being shown, loads http/https URLs,
 * turns named navigation actions into WebView calls or into finishing the activity, and reports
 * navigation state back to the page. setJavaScriptBridge links the bridge and the WebView.
 * handleNavigationRequest has the signature that JavaScriptBridge's navigation callback expects.
 * onPageFinished is meant to run after each load: it corrects the recorded URL, then sends the
 * navigation state and the ready event, in that order.
 */
package com.evdanex.roadtravel.basiclibrary.navigation.webview

import android.net.Uri
import android.webkit.WebView
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.base.BaseActivity
import java.net.URL

/**
 * WebView导航管理器
 * 管理H5页面之间的跳转和原生页面的跳转
 */
class WebViewNavigator(
    private val activity: BaseActivity,
    private val webView: WebView
) {

    
    /**
     * Null until setJavaScriptBridge is called. Until then sendNavigationState and the ready
     * notification are skipped.
     */
    private var javaScriptBridge: JavaScriptBridge? = null
    
    /**
     * 当前页面信息
     */
    var currentPage: WebPageInfo? = null
        /**
         * Only loadUrl and onPageFinished replace this value.
         */
        private set

    
    /**
     * 设置JavaScriptBridge引用
     */
    fun setJavaScriptBridge(bridge: JavaScriptBridge) {
        // Without this call the bridge has no WebView, and every message to the page would be
        // dropped.
        this.javaScriptBridge = bridge
        // 同时设置WebView引用
        bridge.setWebView(webView)
    }
    
    /**
     * 加载H5页面
     */
    fun loadUrl(url: String, title: String? = null) {
        try {
            // When no title is given, the URL's host name is used, and "Web Page" is used when the
            // URL cannot be parsed.
            val pageTitle = title ?: extractTitleFromUrl(url)
            
            // 记录当前页面
            currentPage = WebPageInfo(url = url, title = pageTitle)
            
            webView.loadUrl(url)
            LogManager.d(TAG, "加载H5页面: $url")
        } catch (e: Exception) {
            LogManager.e(TAG, "加载H5页面失败: $url", e)
        }
    }
    
    /**
     * WebView内部页面返回
     */
    fun goBack(): Boolean {
        return try {
            val canGoBackResult = webView.canGoBack()
            val currentUrl = webView.url
            val originalUrl = webView.originalUrl
            
            LogManager.d(TAG, "返回检查 - canGoBack: $canGoBackResult, currentUrl: $currentUrl, originalUrl: $originalUrl")
            
            // True means the WebView went back within its own history. False tells callers the
            // history is at its first entry, and handleNavigationRequest then finishes the
            // activity.
            if (canGoBackResult) {
                webView.goBack()
                LogManager.d(TAG, "H5页面返回成功，返回后URL: ${webView.url}")
                true // WebView内部返回了上一页
            } else {
                LogManager.d(TAG, "H5页面无法返回，准备关闭WebView")
                false // 已到达历史栈底部，需要由外部处理关闭WebView
            }
        } catch (e: Exception) {
            LogManager.e(TAG, "H5页面返回失败", e)
            false
        }
    }
    
    /**
     * 处理H5导航请求
     */
    fun handleNavigationRequest(action: String, params: Map<String, String>) {
        try {
            when (action) {
                "openUrl" -> {
                    // A missing or empty url is ignored without logging. Only http and https URLs
                    // are loaded.
                    val url = params["url"]
                    val title = params["title"]
                    if (!url.isNullOrEmpty()) {
                        if (isWebUrl(url)) {
                            loadUrl(url, title)
                        } else {
                            LogManager.w(TAG, "不支持的URL协议: $url")
                        }
                    }
                }
                "goBack" -> {
                    if (!goBack()) {
                        // 无法返回，关闭WebView Activity
                        activity.finish()
                    }
                }
                "close" -> {
                    // 当前WebViewActivity关闭，返回原页面
                    activity.finish()
                }
                "refresh" -> {
                    webView.reload()
                }
                "openNativePage" -> {
                    // H5请求跳转到原生页面
                    handleNativePageNavigation(params)
                }
                else -> {
                    LogManager.w(TAG, "未知的导航动作: $action")
                }
            }
        } catch (e: Exception) {
            LogManager.e(TAG, "处理H5导航请求失败: $action", e)
        }
    }
    
    /**
     * 处理跳转到原生页面
     */
    private fun handleNativePageNavigation(params: Map<String, String>) {
        // A missing pageType is null and falls to the else branch, which logs it.
        val pageType = params["pageType"]
        
        when (pageType) {
            "payment" -> {
                // 支付功能已移除，忽略支付跳转请求
                LogManager.d(TAG, "支付功能已移除，忽略跳转请求")
            }
            "main" -> {
                // 返回主页面
                activity.finish()
            }
            else -> {
                LogManager.w(TAG, "未知的原生页面类型: $pageType")
            }
        }
    }
    
    /**
     * 获取页面历史记录大小
     */
    fun getHistorySize(): Int {
        // Gives only 0 or 1, based on canGoBack, not the real number of history entries.
        return if (webView.canGoBack()) 1 else 0 // 简化实现
    }
    
    /**
     * 清空页面历史
     */
    fun clearHistory() {
        webView.clearHistory()
        LogManager.d(TAG, "WebView页面历史已清空")
    }
    
    /**
     * 检查WebView是否可以返回
     */
    fun canGoBack(): Boolean {
        return webView.canGoBack()
    }
    
    /**
     * 发送导航状态到JavaScript
     */
    fun sendNavigationState() {
        javaScriptBridge?.let { bridge ->
            val currentUrl = currentPage?.url ?: ""
            bridge.sendMessageToH5("navigationState", mapOf(
                "canGoBack" to canGoBack(),
                "historySize" to getHistorySize(),
                "currentUrl" to currentUrl
            ))
        }
    }
    
    /**
     * 页面加载完成后的处理
     */
    fun onPageFinished(url: String) {
        // 更新当前页面URL（处理页面重定向等情况）
        currentPage?.let { current ->
            if (current.url != url) {
                LogManager.d(TAG, "页面URL重定向: ${current.url} -> $url")
                // copy keeps the title and original timestamp and replaces only the URL.
                currentPage = current.copy(url = url)
            }
        }
        
        LogManager.d(TAG, "页面加载完成: $url, 历史状态 - canGoBack: ${webView.canGoBack()}, canGoForward: ${webView.canGoForward()}")
        // The state message is queued before bridgeReady, so the page receives the history state
        // first.
        sendNavigationState()
        
        // 通知H5桥接准备就绪
        javaScriptBridge?.notifyH5Ready()
    }
    
    /**
     * 判断URL是否为http/https网页地址
     */
    private fun isWebUrl(url: String): Boolean {
        // Scheme matching ignores case and surrounding whitespace, so an upper-case HTTPS URL
        // passes. A URL without a scheme returns false.
        val scheme = Uri.parse(url.trim()).scheme?.lowercase() ?: return false
        return scheme == "http" || scheme == "https"
    }
    
    /**
     * 从URL提取标题
     */
    private fun extractTitleFromUrl(url: String): String {
        return try {
            // java.net.URL throws for unknown protocols or malformed text, and the catch then
            // returns "Web Page".
            val urlObj = URL(url)
            urlObj.host ?: "Web Page"
        } catch (e: Exception) {
            "Web Page"
        }
    }
    
    companion object {
        private const val TAG = "WebViewNavigator %s"
    }
}
