/*
 * Passes each Coil request down the chain with chain.proceed and tallies the outcome: a
 * SuccessResult adds to cacheHitCount and an ErrorResult adds to cacheMissCount. Both counters
 * live in the companion object, so every instance adds to and reads the same totals. Updates lock
 * on Companion so that concurrent requests don't lose increments. getCacheHitRate, getCacheStats
 * and resetCacheStats read or clear those shared totals.
 */
package com.evdanex.roadtravel.basiclibrary.image.interceptors

import coil3.intercept.Interceptor
import coil3.request.ErrorResult
import coil3.request.ImageResult
import coil3.request.SuccessResult

import com.evdanex.roadtravel.basiclibrary.logger.LogManager

import java.util.Locale

/**
 * 图片缓存拦截器
 * 用于监控图片缓存行为
 */
class ImageCacheInterceptor : Interceptor {

    override suspend fun intercept(chain: Interceptor.Chain): ImageResult {
        val result = chain.proceed()

        // 可以记录缓存命中情况
        when (result) {
            is SuccessResult -> {
                synchronized(Companion) { cacheHitCount++ }

                LogManager.tag("Image").v("缓存统计 - 命中: $cacheHitCount, 未命中: $cacheMissCount")
            }
            is ErrorResult -> {
                synchronized(Companion) { cacheMissCount++ }
            }
        }

        return result
    }

    /**
     * 获取缓存命中率
     */
    fun getCacheHitRate(): Double {
        return synchronized(Companion) {
            val total = cacheHitCount + cacheMissCount
            // With 3 successes and 1 error the rate is 3 / 4 = 0.75, which getCacheStats shows as
            // 75.00%. Before any result, total is 0 and 0.0 is returned instead of dividing by
            // zero.
            if (total > 0) cacheHitCount.toDouble() / total else 0.0
        }
    }

    /**
     * 重置缓存统计
     */
    fun resetCacheStats() {
        synchronized(Companion) {
            cacheHitCount = 0L
            cacheMissCount = 0L
        }
        LogManager.tag("Image").d("缓存统计已重置")
    }

    /**
     * 获取缓存统计信息
     */
    fun getCacheStats(): String {
        // The percentage is formatted with the device's default locale, so the decimal separator
        // can be a comma.
        return "缓存统计 - 命中: $cacheHitCount, 未命中: $cacheMissCount, 命中率: ${String.format(Locale.getDefault(),"%.2f",getCacheHitRate() * 100)}%"
    }

    companion object {
        @Volatile
        private var cacheHitCount = 0L
        @Volatile
        private var cacheMissCount = 0L
    }
}
