package com.evdanex.roadtravel.basiclibrary.network.utils

/**
 * 重试监听器
 */
interface RetryListener {
    /**
     * 开始重试
     * @param attempt 当前重试次数
     * @param maxRetries 最大重试次数
     * @param exception 导致重试的异常
     */
    fun onRetryStarted(attempt: Int, maxRetries: Int, exception: Exception) {}

    /**
     * 重试成功
     * @param totalAttempts 总共尝试了多少次
     */
    fun onRetrySucceeded(attempt: Int, totalAttempts: Int) {}
    
    /**
     * 重试失败(达到最大重试次数后仍失败)
     * @param totalAttempts 总共尝试了多少次
     * @param finalException 最终异常
     */
    fun onRetryFailed(totalAttempts: Int, finalException: Exception) {}
}
