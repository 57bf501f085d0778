/*
 * Shows the about screen on a gradient background and wires its callbacks to actions. Back
 * finishes the activity. The privacy and agreement entries open fixed pages in the in-app web view
 * through navigateTo. Two further handlers export the log files and clear the cache. Each handler
 * catches its own exceptions and logs them through LogManager, so a failure leaves the screen
 * open; export and cache clearing also report the error in a toast.
 */
package com.evdanex.roadtravel.ui.activities.about

import android.os.Bundle
import android.widget.Toast
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.logger.LogUtils
import com.evdanex.roadtravel.basiclibrary.mvvm.base.BaseActivity
import com.evdanex.roadtravel.basiclibrary.navigation.core.NavigationConstants
import com.evdanex.roadtravel.basiclibrary.navigation.core.navigateTo
import com.evdanex.roadtravel.basiclibrary.navigation.models.NavigationParams
import com.evdanex.roadtravel.basiclibrary.network.cache.CacheManager
import com.evdanex.roadtravel.ui.components.background.GradientBackground

/**
 * 关于我们Activity
 * 使用基础MVVM模块的Activity + Compose setupContent方式
 */
class AboutUsActivity : BaseActivity() {

    companion object {
        private const val TAG = "AboutUsActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 使用BaseActivity提供的setupContent方法
        setupContent(enableEdgeToEdgeAdaptation = true) {
            GradientBackground {
                AboutUsScreen(
                    onNavigateBack = { finish() },
                    onNavigateToPrivacy = {
                        // 打开隐私政策网页
                        openWebView("https://docs.example/static/privacy-policy.html", "隐私政策")
                    },
                    onNavigateToAgreement = {
                        // 打开用户协议网页
                        openWebView("https://docs.example/static/service.html", "用户协议")
                    },
                    onExportLogs = { exportLogs() },
                    onClearCache = { clearCache() }
                )
            }
        }
    }
    
    /**
     * 打开WebView页面
     */
    private fun openWebView(url: String, title: String) {
        // The page address and heading are passed under the keys "url" and "title". A failure
        // while building the params or navigating is only logged and shows the user no message.
        try {
            val params = NavigationParams.builder()
                .putString("url", url)
                .putString("title", title)
                .build()
            
            navigateTo(NavigationConstants.ActivityClasses.WEBVIEW, params)
            
            LogManager.d(TAG, "跳转到WebView: $title - $url")
        } catch (e: Exception) {
            LogManager.e(TAG, "打开WebView失败: $title", e)
        }
    }
    
    /**
     * 导出日志文件
     */
    private fun exportLogs() {
        try {
            LogManager.i(TAG, "开始导出日志文件")
            
            // 获取日志和崩溃文件
            val logFiles = LogUtils.getLogFiles(this)
            val crashFiles = LogUtils.getCrashFiles(this)
            
            // Export stops only when both lists are empty; if either one has files, sharing goes
            // ahead.
            if (logFiles.isEmpty() && crashFiles.isEmpty()) {
                Toast.makeText(this, "暂无日志文件可导出", Toast.LENGTH_SHORT).show()
                LogManager.w(TAG, "没有找到日志文件")
                return
            }
            
            Toast.makeText(this, "正在导出日志文件...", Toast.LENGTH_SHORT).show()
            
            // 使用LogUtils的分享功能
            LogUtils.shareLogFiles(this)
            
            // The logged count is the combined size of the two lists read above, because
            // shareLogFiles receives only the context and not these lists.
            LogManager.i(TAG, "日志文件导出完成，文件数量: ${logFiles.size + crashFiles.size}")
            
        } catch (e: Exception) {
            LogManager.e(TAG, "导出日志文件失败", e)
            Toast.makeText(this, "导出日志文件失败: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
    
    /**
     * 清除缓存
     */
    private fun clearCache() {
        try {
            LogManager.i(TAG, "开始清除缓存")
            
            Toast.makeText(this, "正在清除缓存...", Toast.LENGTH_SHORT).show()
            
            // 获取清除前的缓存大小
            val beforeSize = CacheManager.getCacheSize(this)
            LogManager.d(TAG, "清除前缓存大小: ${CacheManager.formatCacheSize(beforeSize)}")
            
            // 清除所有缓存
            val success = CacheManager.clearAllCache(this)
            
            if (success) {
                // The size is measured again only on success. For example, 5 MB before and 1 MB
                // left gives 4 MB reported as freed.
                val afterSize = CacheManager.getCacheSize(this)
                val clearedSize = beforeSize - afterSize
                
                Toast.makeText(this, 
                    "缓存清除成功，释放空间: ${CacheManager.formatCacheSize(clearedSize)}", 
                    Toast.LENGTH_LONG).show()
                
                LogManager.i(TAG, "缓存清除成功，释放空间: ${CacheManager.formatCacheSize(clearedSize)}")
            } else {
                // When clearing reports failure, no size is measured and only a short toast is
                // shown. An exception instead goes to the catch below, which shows the exception
                // message in a longer toast.
                Toast.makeText(this, "缓存清除失败", Toast.LENGTH_SHORT).show()
                LogManager.w(TAG, "缓存清除失败")
            }
            
        } catch (e: Exception) {
            LogManager.e(TAG, "清除缓存失败", e)
            Toast.makeText(this, "清除缓存失败: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
