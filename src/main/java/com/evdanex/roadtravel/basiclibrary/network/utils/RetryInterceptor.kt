/*
 * This OkHttp interceptor re-sends a request when it gets a retryable HTTP code or a retryable
 * IOException. RetryPolicy decides the attempt count, the delay and what counts as retryable.
 * Successful or non-retryable responses are returned at once.
 */
package com.evdanex.roadtravel.basiclibrary.network.utils

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 智能重试拦截器
 */
class RetryInterceptor(
    private val retryPolicy: RetryPolicy = RetryPolicy.default()
) : Interceptor {
    
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        var lastException: IOException? = null
        var response: Response? = null
        
        // There are up to maxRetries + 1 attempts. For example, with maxRetries 2 the attempts are
        // 0, 1 and 2, with a delay before attempts 1 and 2.
        for (attempt in 0..retryPolicy.maxRetries) {
            try {
                // 如果不是第一次尝试，添加延迟
                if (attempt > 0) {
                    val delay = retryPolicy.calculateDelay(attempt)
                    // Thread.sleep blocks the thread running the OkHttp call for the whole delay.
                    Thread.sleep(delay)
                }
                
                // 关闭之前的响应
                response?.close()
                
                // 执行请求
                response = chain.proceed(originalRequest)
                
                // 如果请求成功，直接返回
                if (response.isSuccessful) {
                    return response
                }
                
                // 检查是否应该重试此HTTP响应码
                if (!retryPolicy.isRetryableHttpCode(response.code)) {
                    return response
                }
                
                // 如果是最后一次尝试，返回响应
                if (attempt == retryPolicy.maxRetries) {
                    // On the last attempt a retryable failed response is returned open to the
                    // caller rather than closed.
                    return response
                }
                
                // 关闭响应，准备重试
                response.close()
                
            } catch (e: IOException) {
                lastException = e
                
                // 检查是否应该重试此异常
                if (!retryPolicy.isRetryableException(e)) {
                    // Non-retryable exceptions and exceptions on the last attempt propagate
                    // unchanged.
                    throw e
                }
                
                // 如果是最后一次尝试，抛出异常
                if (attempt == retryPolicy.maxRetries) {
                    throw e
                }
            }
        }
        
        // 理论上不会到达这里
        throw lastException ?: IOException("重试失败")
    }
}
