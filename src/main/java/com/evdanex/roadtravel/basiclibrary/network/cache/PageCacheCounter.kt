/*
 * Batches one page's cache hits into 3-second windows. The first hit of a window returns true and
 * posts a delayed CacheToastManager call, while later hits in that window just increase the count
 * and return false.
 */
package com.evdanex.roadtravel.basiclibrary.network.cache

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.evdanex.roadtravel.basiclibrary.logger.LogManager

/**
 * 页面缓存计数器
 * 记录每个页面使用的缓存接口数量
 */
class PageCacheCounter(private val pageKey: String) {

    @Volatile
    private var cacheCount = 0
    private var firstCacheTime = 0L
    private val countWindow = 3000L // 3秒内的所有缓存算作一批

    /**
     * 记录缓存命中
     */
    @Synchronized
    fun recordCacheHit(context: Context): Boolean {
        val currentTime = System.currentTimeMillis()

        // 如果是新的统计窗口，重置计数
        if (cacheCount == 0 || currentTime - firstCacheTime > countWindow) {
            cacheCount = 1
            firstCacheTime = currentTime

            // 延迟显示提示，等待所有缓存请求完成
            Handler(Looper.getMainLooper()).postDelayed({
                // cacheCount is read when this runs, not when it is posted, so hits within the
                // next 500 ms are counted: three hits in 200 ms show 3.
                CacheToastManager.showCacheToast(context, pageKey, cacheCount)
            }, 500) // 延迟500ms显示

            return true
        } else {
            cacheCount++
            LogManager.d("PageCacheCounter", "页面 $pageKey 缓存计数: $cacheCount")
            return false
        }
    }

    /**
     * 重置计数器
     */
    @Synchronized
    fun reset() {
        cacheCount = 0
        firstCacheTime = 0L
    }
}
