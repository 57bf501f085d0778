/*
 * Runs a suspending block up to maxRetries + 1 times, waits between attempts for the delay the
 * RetryPolicy computes, and returns the first successful result. The policy's isRetryableException
 * decides each failure. A non-retryable exception is rethrown at once, and a retryable one is
 * rethrown only after the final attempt. The retry, retryAggressive and retryConservative variants
 * only fix which preset policy is passed.
 */
package com.evdanex.roadtravel.basiclibrary.network.utils

import kotlinx.coroutines.delay

/**
 * 协程重试工具类
 * 
 * 提供基于协程的重试机制
 * 
 * 使用示例：
 * ```
 * val result = CoroutineRetryUtils.retryWithPolicy(RetryPolicy.default()) {
 *     apiService.getData()
 * }
 * ```
 */
object CoroutineRetryUtils {
    
    /**
     * 使用指定策略执行重试
     * 
     * @param retryPolicy 重试策略
     * @param block 要执行的协程块
     * @return 返回执行结果
     */
    suspend fun <T> retryWithPolicy(
        retryPolicy: RetryPolicy = RetryPolicy.default(),
        block: suspend () -> T
    ): T {
        var lastException: Throwable? = null
        
        // With maxRetries = 2 the attempts are 0, 1 and 2; a negative maxRetries runs no attempt
        // at all.
        repeat(retryPolicy.maxRetries + 1) { attempt ->
            try {
                if (attempt > 0) {
                    // There is no wait before the first try, and attempt 2 waits
                    // calculateDelay(2), so the policy receives the retry index starting at 1.
                    val delayMs = retryPolicy.calculateDelay(attempt)
                    delay(delayMs)
                }
                // This non-local return exits retryWithPolicy from inside repeat's inline lambda.
                return block()
            } catch (e: Exception) {
                lastException = e
                
                if (retryPolicy.isRetryableException(e)) {
                    // The last attempt rethrows the original exception instead of falling out of
                    // the loop.
                    if (attempt == retryPolicy.maxRetries) {
                        throw e
                    }
                } else {
                    throw e
                }
            }
        }
        
        // This is reached only when no attempt ran (maxRetries below 0), in which case
        // lastException is null and the generic exception is thrown.
        throw lastException ?: Exception("重试失败")
    }
    
    /**
     * 使用默认策略执行重试
     * 
     * @param block 要执行的协程块
     * @return 返回执行结果
     */
    suspend fun <T> retry(block: suspend () -> T): T {
        return retryWithPolicy(RetryPolicy.default(), block)
    }
    
    /**
     * 使用激进策略执行重试
     * 
     * @param block 要执行的协程块
     * @return 返回执行结果
     */
    suspend fun <T> retryAggressive(block: suspend () -> T): T {
        return retryWithPolicy(RetryPolicy.aggressive(), block)
    }
    
    /**
     * 使用保守策略执行重试
     * 
     * @param block 要执行的协程块
     * @return 返回执行结果
     */
    suspend fun <T> retryConservative(block: suspend () -> T): T {
        return retryWithPolicy(RetryPolicy.conservative(), block)
    }
}
