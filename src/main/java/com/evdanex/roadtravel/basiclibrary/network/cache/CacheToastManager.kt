/*
 * Throttles an offline-data Toast to once per 10 seconds per page key. showCacheToast stamps the
 * key's time under a lock, then posts the Toast to the main looper, so any thread may call it;
 * clearing a stamp lets the next call for that key show at once.
 */
package com.evdanex.roadtravel.basiclibrary.network.cache

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import java.util.concurrent.ConcurrentHashMap

/**
 * 缓存提示管理器
 * 使用 Toast 来提示用户当前显示的是缓存数据
 */
object CacheToastManager {

    private const val TAG = "CacheToastManager"

    // 记录每个页面已显示的缓存提示
    private val pageToastShown = ConcurrentHashMap<String, Long>()

    // 防止在短时间内多次显示（10秒内）
    private const val TOAST_INTERVAL = 10_000L

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * 显示缓存提示 Toast
     */
    fun showCacheToast(context: Context, pageKey: String, cacheCount: Int = 1) {
        try {
            val currentTime = System.currentTimeMillis()

            // The lock makes the read and write of a key's stamp one step, so two threads calling
            // together for one page cannot both pass; the return exits showCacheToast itself.
            // Example: shown at t=0, a call at t=4000 gives 4000 < 10000 and is skipped, while one
            // at t=10000 shows.
            synchronized(this) {
                // 检查是否在间隔时间内
                val lastToastTime = pageToastShown[pageKey] ?: 0L
                if (currentTime - lastToastTime < TOAST_INTERVAL) {
                    LogManager.d(TAG, "页面 $pageKey 在间隔时间内，跳过 Toast 提示")
                    return
                }

                // 记录显示时间
                pageToastShown[pageKey] = currentTime
            }

            // 在主线程显示 Toast
            mainHandler.post {
                try {
                    val message = if (cacheCount > 1) {
                        "当前无网络，正在显示离线数据（$cacheCount 个接口）"
                    } else {
                        "当前无网络，正在显示离线数据"
                    }

                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()

                    LogManager.i(TAG, "显示缓存提示: $pageKey, 缓存数量: $cacheCount")
                } catch (e: Exception) {
                    LogManager.e(TAG, "显示 Toast 失败", e)
                }
            }
        } catch (e: Exception) {
            LogManager.e(TAG, "缓存提示管理异常", e)
        }
    }

    /**
     * 清除页面缓存提示记录
     */
    fun clearPageToast(pageKey: String) {
        pageToastShown.remove(pageKey)
        LogManager.d(TAG, "清除页面提示记录: $pageKey")
    }

    /**
     * 清除所有缓存提示记录
     */
    fun clearAllToasts() {
        pageToastShown.clear()
        LogManager.d(TAG, "清除所有提示记录")
    }

    /**
     * 获取页面缓存统计信息
     */
    fun getPageCacheStats(): Map<String, Long> {
        return pageToastShown.toMap()
    }
}
