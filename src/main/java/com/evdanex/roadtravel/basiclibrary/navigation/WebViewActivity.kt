/*
 * Hosts a web page inside a Compose screen. The activity reads the url, title and from extras and
 * hands them to WebViewScreen. WebViewScreen builds a JavaScriptBridge and a WebViewContainer.
 * Once the WebView exists, it wraps the WebView in a WebViewNavigator, keeps it in navigatorRef
 * and passes it back to the activity through onNavigate. The system back key and the title bar's
 * back icon both go through handleBackPressed. That method steps back in the WebView's history if
 * it can, and otherwise finishes with a result code. JavaScript navigation requests are posted to
 * the main thread and then forwarded to whatever navigator navigatorRef holds at that moment.
 */
package com.evdanex.roadtravel.basiclibrary.navigation

import android.content.Context
import android.os.Bundle
import android.webkit.WebView
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.base.BaseActivity
import com.evdanex.roadtravel.basiclibrary.navigation.core.NavigationManager
import com.evdanex.roadtravel.basiclibrary.navigation.webview.JavaScriptBridge
import com.evdanex.roadtravel.basiclibrary.navigation.webview.WebViewContainer
import com.evdanex.roadtravel.basiclibrary.navigation.webview.WebViewNavigator
import com.evdanex.roadtravel.ui.components.background.GradientBackground
import com.evdanex.roadtravel.ui.components.titlebar.TitleAlignment
import com.evdanex.roadtravel.ui.components.titlebar.TitleBar
import com.evdanex.roadtravel.ui.components.titlebar.TitleUtils
import com.evdanex.roadtravel.ui.theme.RoadTravelTheme

/**
 * WebView Activity
 *
 * 使用Jetpack Compose UI的WebView容器
 *
 * @see WebViewScreen WebView的UI组件
 */
class WebViewActivity : BaseActivity() {

    /**
     * Assigned only from the onNavigate callback after the WebView is created, so a back press
     * before that finds null here and finishes the activity.
     */
    private var webViewNavigator: WebViewNavigator? = null

    companion object {
        private const val TAG = "WebViewActivity %s"
    }

    /**
     * The back handler is registered before setContent, so the activity intercepts back presses
     * from the first frame, before the WebView exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // 设置返回键处理
        setupBackPressedHandler()

        // 获取传递的URL和标题
        val url = intent.getStringExtra("url") ?: "https://www.baidu.com"
        // A missing title falls back to a fixed label, and the "from" extra is only used for
        // logging.
        val title = intent.getStringExtra("title") ?: "网页"
        val from = intent.getStringExtra("from") ?: "Unknown"

        LogManager.d(TAG, "WebView Activity启动，URL: $url, 来源: $from")

        setContent {
            RoadTravelTheme {
                // 应用智能标题限制
                val limitedTitle = TitleUtils.smartLimitTitle(title)

                // The title bar's back icon calls the same handleBackPressed as the system back
                // key, so both paths behave alike.
                WebViewScreen(
                    url = url,
                    initialTitle = limitedTitle,
                    onBack = { handleBackPressed() },
                    onNavigate = { navigator ->
                        this.webViewNavigator = navigator
                    }
                )
            }
        }
    }
    
    /**
     * 设置返回键处理器
     * 
     * 统一管理返回键事件处理逻辑
     */
    private fun setupBackPressedHandler() {
        // The callback is tied to this activity's lifecycle and created enabled, so it takes every
        // back press, and the activity must finish itself explicitly in handleBackPressed.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    handleBackPressed()
                }
            }
        )
    }
    
    /**
     * 处理返回键点击事件
     * 
     * 统一处理返回键和手动返回操作，根据WebView状态决定行为
     */
    private fun handleBackPressed() {
        // WebView能后退则后退，否则带结果码结束Activity
        if (webViewNavigator?.goBack() != true) {
            // Reached when the navigator is null or goBack returns false. For example, a null
            // navigator makes the safe call yield null, and null != true is true, so the activity
            // finishes.
            NavigationManager.finishWithResult(this, 2004)
        }
    }


}

/**
 * 网页内容展示组件
 *
 * - 顶部使用标题栏组件，标题随网页标题动态更新
 * - 内容区域为WebView，加载中时顶部显示进度条
 *
 * @see WebViewContainer
 */
@Composable
private fun WebViewScreen(
    url: String,
    initialTitle: String,
    onBack: () -> Unit,
    onNavigate: (WebViewNavigator) -> Unit,
) {
    // This context builds the bridge and is cast to BaseActivity when the WebView is created, so
    // this screen only works inside a BaseActivity.
    val context = LocalContext.current

    // 当前标题状态
    val pageTitle = remember {
        // remember has no key, so a different initialTitle passed after the first composition does
        // not replace the shown title.
        mutableStateOf(initialTitle)
    }

    // 加载状态
    val loading = remember { mutableStateOf(true) }

    // WebView创建后的导航器，供页面完成回调和JS导航请求使用
    val navigatorRef = remember { mutableStateOf<WebViewNavigator?>(null) }

    // 加载进度
    val progress = remember { mutableStateOf(0) }

    // 使用渐变背景
    GradientBackground {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                // 使用TitleBar组件
                TitleBar(
                    // 标题设置
                    title = pageTitle.value,
                    alignment = TitleAlignment.CENTER,
                    // 返回按钮
                    leftIcon = Icons.AutoMirrored.Filled.ArrowBack,
                    onLeftIconClick = onBack,
                    // 样式设置
                    containerColor = Color.Transparent,
                    contentColor = Color.Black,
                )
            },
            containerColor = Color.Transparent,
        ) { innerPadding ->
            // 内容区域
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
            ) {
                // 定义回调函数
                val onPageStarted: (String) -> Unit = { startUrl ->
                    loading.value = true
                    LogManager.d("WebViewScreen", "页面开始加载: $startUrl")
                }

                // The navigator is only told about the finished page if the WebView has already
                // been created and navigatorRef is set.
                val onPageFinished: (String) -> Unit = { finishedUrl ->
                    loading.value = false
                    navigatorRef.value?.onPageFinished(finishedUrl)
                    LogManager.d("WebViewScreen", "页面加载完成: $finishedUrl")
                }

                // On a main page error the spinner state is cleared and the title shows a failure
                // label until a later onTitle call replaces it.
                val onError: (String, String) -> Unit = { errorUrl, errorMsg ->
                    loading.value = false
                    pageTitle.value = "页面加载失败"
                    LogManager.e("WebViewScreen", "主页面加载错误: $errorMsg")
                }

                // Reaching 100 clears loading even if onPageFinished has not arrived yet, which
                // hides the progress bar early.
                val onProgress: (Int) -> Unit = { newProgress ->
                    progress.value = newProgress
                    if (newProgress >= 100) {
                        loading.value = false
                    }
                }

                // Page titles go through the same smartLimitTitle as the initial title, so the bar
                // never shows a raw long title.
                val onTitle: (String) -> Unit = { title ->
                    // 将标题传递给标题栏，使用智能截取算法
                    pageTitle.value = TitleUtils.smartLimitTitle(title)
                    LogManager.d("WebViewScreen", "标题已更新: " + title + " -> " + TitleUtils.smartLimitTitle(title))
                }

                // 创建JavaScript桥接：H5的导航请求交给导航器处理
                val jsBridge = createJavaScriptBridge(context) { action, params ->
                    navigatorRef.value?.handleNavigationRequest(action, params)
                }

                // WebView实例创建回调
                val onWebViewCreated: (WebView) -> Unit = remember(context, onNavigate) {
                    { webView ->
                        val activity = context as BaseActivity
                        // The navigator drives the given WebView on behalf of the hosting
                        // activity.
                        val navigator = WebViewNavigator(activity, webView)
                        // The navigator gets the same bridge instance that is passed to
                        // WebViewContainer below.
                        navigator.setJavaScriptBridge(jsBridge)
                        // Storing the navigator here lets onPageFinished and the bridge's
                        // navigation callback reach it, because both read navigatorRef when they
                        // run, not when they were built.
                        navigatorRef.value = navigator
                        // This hands the navigator to the activity so that back presses can step
                        // back in the WebView's history.
                        onNavigate(navigator)
                    }
                }

                // WebView容器
                WebViewContainer(
                    url = url,
                    onPageStarted = onPageStarted,
                    onPageFinished = onPageFinished,
                    onError = onError,
                    onProgress = onProgress,
                    onTitle = onTitle,
                    showProgressBar = true,
                    // JavaScript桥接
                    javaScriptBridge = jsBridge,
                    // WebView创建回调
                    onWebViewCreated = onWebViewCreated
                )

                // 顶部加载进度条（仅在加载进行中时显示进度条）
                if (loading.value && progress.value < 100) {
                    // The bar shows only while loading and below 100, and dividing by 100f maps
                    // progress to the 0 to 1 range. For example, progress 45 becomes 0.45.
                    LinearProgressIndicator(
                        progress = { progress.value / 100f },
                        modifier = Modifier
                            .fillMaxWidth()
                            .align(Alignment.TopCenter),
                        color = ProgressIndicatorDefaults.linearColor,
                        trackColor = ProgressIndicatorDefaults.linearTrackColor,
                        strokeCap = ProgressIndicatorDefaults.LinearStrokeCap,
                    )
                }
            }
        }
    }
}

/**
 * 创建JavaScript桥接
 */
@Composable
private fun createJavaScriptBridge(context: Context, onNavigationRequest: (String, Map<String, String>) -> Unit): JavaScriptBridge {
    // remember has no keys, so the bridge is built once with the first context and later
    // recompositions reuse it.
    return remember {
        // The navigation lambda is captured on the first composition only. It still reaches a
        // navigator created later, because the lambda reads the remembered navigatorRef state at
        // call time. Requests are posted through the main executor before that state is read. Data
        // sent from the page is only logged.
        JavaScriptBridge(
            context = context,
            onNavigationRequest = { action, params ->
                // JavaScript导航事件处理：JS接口在后台线程调用，切回主线程操作WebView与页面
                LogManager.d("WebViewScreen", "导航请求: $action")
                ContextCompat.getMainExecutor(context).execute { onNavigationRequest(action, params) }
            },
            onDataReceived = { key, value ->
                // 接收来自H5的数据
                LogManager.d("WebViewScreen", "接收H5数据: $key = $value")
            }
        )
    }
}
