package com.evdanex.roadtravel.basiclibrary.navigation

import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.base.BaseActivity
import com.evdanex.roadtravel.basiclibrary.navigation.core.NavigationManager
import com.evdanex.roadtravel.basiclibrary.navigation.webview.WebViewNavigator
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
     * WebViewScreen sets this through onNavigator. It stays null until then, so an earlier back
     * press finishes the Activity.
     */
    private var webViewNavigator: WebViewNavigator? = null

    companion object {
        private const val TAG = "WebViewActivity %s"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // 设置返回键处理
        setupBackPressedHandler()

        // 获取传递的URL和标题
        val url = intent.getStringExtra("url") ?: "https://www.baidu.com"
        val title = intent.getStringExtra("title") ?: "网页"
        val from = intent.getStringExtra("from") ?: "Unknown"

        LogManager.d(TAG, "WebView Activity启动，URL: $url, 来源: $from")

        setContent {
            RoadTravelTheme {
                // 应用智能标题限制
                val limitedTitle = TitleUtils.smartLimitTitle(title)

                WebViewScreen(
                    url = url,
                    title = limitedTitle,
                    onBackPressed = { handleBackPressed() },
                    onNavigator = { navigator ->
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
        // This callback is tied to this Activity's lifecycle and is always enabled, so system back
        // takes the same path as the screen's own back action.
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
            // This runs when the navigator is still null or goBack() does not return true. The
            // Activity then finishes with result code 2004.
            NavigationManager.finishWithResult(this, 2004)
        }
    }


}
