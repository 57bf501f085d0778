/*
 * Wraps an OkHttp call in a retry loop. Each attempt sends the same request, and RetryPolicy
 * decides whether an HTTP status or IOException earns another try and how long to sleep first. An
 * optional RetryListener hears when a retry after an exception starts, when a retry succeeds, and
 * when an exception ends the loop.
 */
package com.evdanex.roadtravel.basiclibrary.network.utils

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

/**
 * 支持监听的重试拦截器
 */
class RetryInterceptorWithListener(
    private val retryPolicy: RetryPolicy = RetryPolicy.default(),
    private val listener: RetryListener? = null
) : Interceptor {
    
    /**
     * With maxRetries = 3 the loop runs attempts 0 to 3, so there are at most four calls.
     * Thread.sleep blocks whichever thread runs this chain.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        var response: Response? = null
        var lastException: IOException? = null
        
        // 首次请求加最多 maxRetries 次重试（包含 maxRetries 本身）
        for (attempt in 0..retryPolicy.maxRetries) {
            try {
                // 增加延迟（非第一次）
                if (attempt > 0) {
                    val delay = retryPolicy.calculateDelay(attempt)
                    
                    // 通知监听器重试开始
                    if (lastException != null) {
                        // Fires only when the previous attempt threw. A retry caused by a
                        // retryable status code sleeps without telling the listener.
                        listener?.onRetryStarted(attempt, retryPolicy.maxRetries, lastException)
                    }
                    
                    Thread.sleep(delay)
                }
                
                response?.close()
                response = chain.proceed(originalRequest)
                
                // 检查是否需要重试（基于 HTTP 状态码）
                if (response.isSuccessful || 
                    !retryPolicy.isRetryableHttpCode(response.code)) {
                    
                    // 通知监听器重试成功
                    if (attempt > 0 && response.isSuccessful) {
                        // totalAttempts is attempt + 1 because attempts count from 0. A success on
                        // attempt 2 reports 2 and 3.
                        listener?.onRetrySucceeded(attempt, attempt + 1)
                    }
                    
                    return response
                }
                
                // 如果是最后一次尝试，直接返回
                if (attempt == retryPolicy.maxRetries) {
                    // On the last attempt a retryable error status, such as 503, goes back to the
                    // caller as a response instead of being thrown.
                    return response
                }
                
                // Releases the rejected response before the next attempt.
                response.close()
                
            } catch (e: IOException) {
                // Kept so the next iteration can pass it to onRetryStarted.
                lastException = e
                
                // 不可重试的异常：通知重试失败并抛出
                if (!retryPolicy.isRetryableException(e)) {
                    // A non-retryable exception ends the loop at once. The count passed is the
                    // calls made so far, so it is 1 if the first call threw.
                    listener?.onRetryFailed(attempt + 1, e)
                    throw e
                }
                
                // 如果是最后一次尝试，抛出异常
                if (attempt == retryPolicy.maxRetries) {
                    listener?.onRetryFailed(attempt + 1, e)
                    throw e
                }
            }
        }
        
        throw lastException ?: IOException("重试失败")
    }
}
