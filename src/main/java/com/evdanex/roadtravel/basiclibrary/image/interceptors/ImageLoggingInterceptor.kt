/*
 * Times each image request. It logs the request data and size resolver before passing the request
 * on, then logs the outcome with the elapsed wall-clock milliseconds. A returned ErrorResult is
 * logged as a warning and still returned. A thrown exception is logged as an error and rethrown.
 * The rest of the chain therefore sees the same result or failure as it would without this
 * interceptor.
 */
package com.evdanex.roadtravel.basiclibrary.image.interceptors

import coil3.intercept.Interceptor
import coil3.request.ErrorResult
import coil3.request.ImageRequest
import coil3.request.ImageResult
import coil3.request.SuccessResult

import com.evdanex.roadtravel.basiclibrary.logger.LogManager

/**
 * 图片加载日志拦截器
 * 记录图片加载的关键信息，便于调试和性能监控
 */
class ImageLoggingInterceptor : Interceptor {

    override suspend fun intercept(chain: Interceptor.Chain): ImageResult {
        val request = chain.request
        // Taken before proceed, so the duration covers everything after this interceptor in the
        // chain. For example, a start of 1000 and an end of 1250 logs 250ms.
        val startTime = System.currentTimeMillis()
        // 记录请求开始

        logRequest(request, startTime)


        return try {
            val result = chain.proceed()

            // 记录成功结果
            val endTime = System.currentTimeMillis()
            val duration = endTime - startTime
            logResult(request, result, duration)
            result
        } catch (e: Exception) {
            // 记录错误
            val endTime = System.currentTimeMillis()
            val duration = endTime - startTime
            logError(request, e, duration)
            // Rethrowing keeps the failure visible to the caller. This branch only adds a log line
            // and never turns an exception into a result.
            throw e
        }
    }

    private fun logRequest(request: ImageRequest, startTime: Long) {
        val url = request.data.toString()
        val size = request.sizeResolver.toString()

        LogManager.tag("Image").d("🖼️ 开始加载图片: $url, 尺寸: $size, 时间: $startTime")
    }

    private fun logResult(request: ImageRequest, result: ImageResult, duration: Long) {
        val url = request.data.toString()

        when (result) {
            is SuccessResult -> {
                // The image's own toString is logged as is, so what it shows depends on the Image
                // implementation.
                val size = result.image.toString()
                LogManager.tag("Image").d("✅ 图片加载成功: $url, 耗时: ${duration}ms, 图片: ${size}")
            }
            is ErrorResult -> {
                LogManager.tag("Image").w(result.throwable,"❌ 图片加载失败: $url, 耗时: ${duration}ms")
            }
        }
    }

    private fun logError(request: ImageRequest, error: Exception, duration: Long) {
        val url = request.data.toString()

        LogManager.tag("Image").e(error,"💥 图片加载异常: $url, 耗时: ${duration}ms")
    }
}
