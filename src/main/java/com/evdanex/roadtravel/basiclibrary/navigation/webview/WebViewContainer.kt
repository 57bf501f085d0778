/*
 * Hosts an Android WebView in Compose. Page start, finish, main-frame errors, progress and
 * non-blank titles are reported through callbacks, and an optional JavaScript bridge can be added.
 * The factory builds the view with JavaScript and DOM storage on, installs both clients, registers
 * the bridge, and hands the view to onWebViewCreated before loading the first url. Later
 * recompositions reload only when the url argument differs from the last one loaded, and release
 * stops and destroys the view. A thin progress bar can sit over the top until loading reaches 100.
 */
package com.evdanex.roadtravel.basiclibrary.navigation.webview

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.evdanex.roadtravel.basiclibrary.logger.LogManager

/**
 * H5页面中访问原生桥接对象的名称（window.RoadTravelBridge）
 */
private const val JS_BRIDGE_NAME = "RoadTravelBridge"

/**
 * WebView容器组件
 *
 * 承载WebView，注册JavaScript桥接，并通过回调上报页面加载状态、进度、标题和错误
 */
@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
@Composable
fun WebViewContainer(
    url: String,
    modifier: Modifier = Modifier,
    onPageStarted: (String) -> Unit = {},
    onPageFinished: (String) -> Unit = {},
    onError: (String, String) -> Unit = { _, _ -> },
    onProgress: (Int) -> Unit = {},
    onTitle: (String) -> Unit = {},
    showProgressBar: Boolean = false,
    javaScriptBridge: JavaScriptBridge? = null,
    onWebViewCreated: (WebView) -> Unit = {}
) {
    // The WebView outlives recompositions, so its clients read the latest callbacks through these.
    val currentOnPageStarted by rememberUpdatedState(onPageStarted)
    // Each rememberUpdatedState holder is read inside a client callback at call time, so it always
    // uses the newest lambda passed in.
    val currentOnPageFinished by rememberUpdatedState(onPageFinished)
    val currentOnError by rememberUpdatedState(onError)
    val currentOnProgress by rememberUpdatedState(onProgress)
    val currentOnTitle by rememberUpdatedState(onTitle)

    // Written from onProgressChanged, so the progress bar recomposes as pages load; it starts at
    // 0, so the bar shows before the first callback.
    var progress by remember { mutableIntStateOf(0) }
    // 记录最近一次请求加载的地址，仅在url参数变化时重新加载
    val lastLoadedUrl = remember { arrayOf(url) }

    // The container always fills the space given by the modifier, and the indicator is stacked
    // over the web content.
    Box(modifier = modifier.fillMaxSize()) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                WebView(context).apply {
                    // JavaScript is required by the bridge and by H5 pages; DOM storage enables
                    // localStorage for them.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true

                    // The clients are created once with the view; they read callbacks through the
                    // updated-state holders, never the captured parameters.
                    webViewClient = object : WebViewClient() {
                        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                            super.onPageStarted(view, url, favicon)
                            // A null url is reported as an empty string, so callers never see
                            // null.
                            currentOnPageStarted(url ?: "")
                        }

                        override fun onPageFinished(view: WebView?, url: String?) {
                            super.onPageFinished(view, url)
                            currentOnPageFinished(url ?: "")
                        }

                        override fun onReceivedError(
                            view: WebView?,
                            request: WebResourceRequest?,
                            error: WebResourceError?
                        ) {
                            super.onReceivedError(view, request, error)
                            // 只上报主页面的错误，子资源（图片、脚本等）失败不影响页面
                            if (request?.isForMainFrame == true) {
                                // Reports the failing url and the description, or an empty string
                                // when none is given.
                                currentOnError(request.url.toString(), error?.description?.toString() ?: "")
                            }
                        }
                    }

                    webChromeClient = object : WebChromeClient() {
                        override fun onProgressChanged(view: WebView?, newProgress: Int) {
                            super.onProgressChanged(view, newProgress)
                            // Setting Compose state here triggers recomposition of the Box, so the
                            // bar tracks values from 0 to 100.
                            progress = newProgress
                            currentOnProgress(newProgress)
                        }

                        override fun onReceivedTitle(view: WebView?, title: String?) {
                            super.onReceivedTitle(view, title)
                            // Null or blank titles are ignored, so a page without a title does not
                            // clear one already shown.
                            if (!title.isNullOrBlank()) {
                                currentOnTitle(title)
                            }
                        }
                    }

                    // 注册JavaScript桥接
                    javaScriptBridge?.let { bridge ->
                        addJavascriptInterface(bridge, JS_BRIDGE_NAME)
                        // Registered before the first loadUrl, so the bridge is in place for that
                        // page's scripts.
                        bridge.setWebView(this)
                    }

                    // Runs before loadUrl, so a caller can adjust settings or clients before the
                    // first request.
                    onWebViewCreated(this)
                    LogManager.d("WebViewContainer", "加载URL: $url")
                    loadUrl(url)
                    // Records the url so that the first update pass, which sees the same url, does
                    // not load it again.
                    lastLoadedUrl[0] = url
                }
            },
            update = { webView ->
                if (lastLoadedUrl[0] != url) {
                    // Updated before loading, so a recomposition during the load does not request
                    // the same url twice.
                    lastLoadedUrl[0] = url
                    LogManager.d("WebViewContainer", "加载URL: $url")
                    webView.loadUrl(url)
                }
            },
            onRelease = { webView ->
                webView.stopLoading()
                webView.destroy()
            }
        )

        // e.g. progress 45 draws 0.45 of the bar. At 100 the bar is removed, and it returns when a
        // new load reports lower progress.
        if (showProgressBar && progress < 100) {
            LinearProgressIndicator(
                progress = { progress / 100f },
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
            )
        }
    }
}
