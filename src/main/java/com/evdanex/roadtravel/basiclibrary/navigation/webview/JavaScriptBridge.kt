/*
 * Exposes methods that page JavaScript can call through the WebView's JavaScript interface, and
 * sends events back to the page. Incoming calls return small JSON strings so the page can inspect
 * the result. Navigation requests and key/value data are not handled here but passed to the
 * optional constructor callbacks. Outgoing messages go through sendMessageToH5, which needs
 * setWebView to have been called first, because until then messages are dropped without an error.
 */
package com.evdanex.roadtravel.basiclibrary.navigation.webview

import android.content.Context
import android.os.Build
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * JavaScript与原生通信桥接
 */
class JavaScriptBridge(
    private val context: Context,
    private val onNavigationRequest: ((String, Map<String, String>) -> Unit)? = null,
    private val onDataReceived: ((String, String) -> Unit)? = null
) {
    
    /**
     * Stays null until setWebView is called. While it is null, sendMessageToH5 does nothing,
     * because both uses go through safe calls.
     */
    private var webView: WebView? = null
    
    // JSON序列化器
    private val json = Json {
        ignoreUnknownKeys = true
    }
    
    /**
     * 设置WebView引用，用于执行JavaScript代码
     */
    fun setWebView(webView: WebView) {
        this.webView = webView
    }
    
    /**
     * 获取设备信息（供JavaScript调用）
     */
    @JavascriptInterface
    fun getDeviceInfo(): String {
        // Returns a flat JSON object whose values are all strings, built from the platform Build
        // fields and the package version name.
        return try {
            val deviceInfo = mapOf(
                "platform" to "Android",
                "version" to Build.VERSION.RELEASE,
                "model" to Build.MODEL,
                "brand" to Build.BRAND,
                "app_version" to getAppVersion()
            )
            json.encodeToString(deviceInfo)
        } catch (e: Exception) {
            LogManager.e(TAG, "获取设备信息失败", e)
            "{\"error\": \"获取设备信息失败\"}"
        }
    }
    
    /**
     * H5页面导航请求
     */
    @JavascriptInterface
    fun navigate(action: String, params: String = "{}"): String {
        return try {
            // Params must be a JSON object whose values are strings. A nested object, or input
            // that is not JSON, throws here, so the callback is never invoked and the catch
            // returns success false.
            val paramMap = json.decodeFromString<Map<String, String>>(params)
            
            // 执行导航回调
            onNavigationRequest?.invoke(action, paramMap)
            
            LogManager.d(TAG, "导航请求: action=$action, params=$params")
            "{\"success\": true}"
        } catch (e: Exception) {
            // Also reached when the navigation callback itself throws, because the callback runs
            // inside the same try. JsonPrimitive quotes and escapes the message, and a null
            // message becomes the text "null".
            LogManager.e(TAG, "导航请求处理失败", e)
            "{\"success\": false, \"error\": ${JsonPrimitive(e.message.toString())}}"
        }
    }
    
    /**
     * 调用原生功能
     */
    @JavascriptInterface
    fun callNativeFunction(functionName: String, params: String = "{}"): String {
        return try {
            // Names that are not listed return an error JSON instead of throwing, so only decoding
            // or toast failures reach the catch below.
            when (functionName) {
                "showToast" -> {
                    // Params are decoded only for showToast. If this JSON is malformed, the catch
                    // returns success false with the parser message.
                    val paramMap = json.decodeFromString<Map<String, String>>(params)
                    // A missing "message" key falls back to the default text, so an empty params
                    // object still shows a toast.
                    val message = paramMap["message"] ?: "提示信息"
                    showToast(message)
                    "{\"success\": true}"
                }
                "getLocation" -> {
                    "{\"success\": false, \"error\": \"定位功能暂未实现\"}"
                }
                "openCamera" -> {
                    "{\"success\": false, \"error\": \"相机功能暂未实现\"}"
                }
                
                "makePayment" -> {
                    "{\"success\": false, \"error\": \"支付功能暂未实现\"}"
                }
                else -> {
                    LogManager.w(TAG, "未知的原生函数: $functionName")
                    "{\"success\": false, \"error\": \"未知的函数: $functionName\"}"
                }
            }
        } catch (e: Exception) {
            LogManager.e(TAG, "调用原生功能失败: $functionName", e)
            "{\"success\": false, \"error\": ${JsonPrimitive(e.message.toString())}}"
        }
    }
    
    /**
     * 接收H5发送的数据
     */
    @JavascriptInterface
    fun sendData(key: String, value: String) {
        try {
            // Nothing is returned to JavaScript. Exceptions thrown by the callback are logged and
            // swallowed, so the page cannot tell whether the data was handled.
            onDataReceived?.invoke(key, value)
            LogManager.d(TAG, "接收到H5数据: key=$key, value=$value")
        } catch (e: Exception) {
            LogManager.e(TAG, "处理H5数据失败", e)
        }
    }
    
    /**
     * 获取用户Token（示例）
     */
    @JavascriptInterface
    fun getUserToken(): String {
        // 这里可以返回实际的用户Token
        return "{\"token\": \"demo_token_123456\"}"
    }
    
    /**
     * 检查权限
     */
    @JavascriptInterface
    fun checkPermission(permission: String): String {
        return try {
            "{\"permission\": \"$permission\", \"granted\": false}"
        } catch (e: Exception) {
            LogManager.e(TAG, "权限检查失败", e)
            "{\"error\": \"权限检查失败\"}"
        }
    }
    
    /**
     * 向H5发送消息
     */
    fun sendMessageToH5(eventName: String, data: Map<String, Any>) {
        try {
            // Any 没有可用的序列化器，逐项转换为 JSON 基本类型
            val dataJson = JsonObject(data.mapValues { (_, value) ->
                when (value) {
                    is Boolean -> JsonPrimitive(value)
                    is Number -> JsonPrimitive(value)
                    else -> JsonPrimitive(value.toString())
                }
            }).toString()
            // For example, eventName "bridgeReady" with data status=ready produces
            // window.RoadTravelBridge && window.RoadTravelBridge.onNativeMessage('bridgeReady',
            // {"status":"ready"}). The && guard skips the call when the page has not defined the
            // handler. Booleans and numbers stay JSON literals, and any other value, such as a
            // list, is sent as its toString text.
            val jsCode = "window.RoadTravelBridge && window.RoadTravelBridge.onNativeMessage('$eventName', $dataJson);"
            
            // Posting moves evaluateJavascript onto the WebView's UI thread. The field is read
            // again inside the lambda, so the post itself depends on a WebView already having been
            // set.
            webView?.post {
                webView?.evaluateJavascript(jsCode) { result ->
                    LogManager.d(TAG, "向H5发送消息完成: $eventName, result: $result")
                }
            }
        } catch (e: Exception) {
            LogManager.e(TAG, "向H5发送消息失败", e)
        }
    }
    
    /**
     * 通知H5桥接已准备就绪
     */
    fun notifyH5Ready() {
        // Routed through sendMessageToH5, so it is silently skipped when no WebView has been set.
        sendMessageToH5("bridgeReady", mapOf("status" to "ready"))
    }
    
    /**
     * 显示Toast消息
     */
    private fun showToast(message: String) {
        try {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            LogManager.e(TAG, "显示Toast失败", e)
        }
    }
    

    
    /**
     * 获取应用版本
     */
    private fun getAppVersion(): String {
        return try {
            // Flag 0 requests no extra package details. A null versionName and a lookup failure
            // both fall back to "1.0.0".
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName ?: "1.0.0"
        } catch (e: Exception) {
            LogManager.e(TAG, "获取应用版本失败", e)
            "1.0.0"
        }
    }
    
    companion object {
        private const val TAG = "JavaScriptBridge %s"
    }
}
