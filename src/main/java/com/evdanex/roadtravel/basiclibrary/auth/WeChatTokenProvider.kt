/*
 * Handles auth failures reported through TokenProvider and answers token queries via TokenManager.
 * onAuthFailure clears stored tokens on a background IO coroutine and returns without waiting for
 * that to finish. isTokenValid and getTokenSummary first initialize TokenManager with the held
 * context if it is not yet initialized, and turn any exception into a fallback value instead of
 * throwing.
 */
package com.evdanex.roadtravel.basiclibrary.auth

import android.content.Context

import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.network.interceptors.TokenProvider

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 微信Token提供者实现
 * 实现TokenProvider接口，供网络拦截器使用
 */
class WeChatTokenProvider(private val context: Context) : TokenProvider {

    private val TAG = "WeChatTokenProvider"

    override fun onAuthFailure() {
        try {
            LogManager.w(TAG, "微信认证失败，清除本地认证信息")
            
            // 清除本地存储的认证信息
            GlobalScope.launch(Dispatchers.IO) {
                // Failures inside the coroutine are caught here because the outer try only covers
                // launching it, not the later clearing.
                try {
                    TokenManager.clearTokens()
                    LogManager.d(TAG, "本地认证信息清除成功")
                } catch (e: Exception) {
                    LogManager.e(TAG, "清除本地认证信息失败", e)
                }
            }
            
            LogManager.w(TAG, "需要跳转到登录页面")
            
        } catch (e: Exception) {
            LogManager.e(TAG, *arrayOf<Any>("处理认证失败异常", e))
        }
    }
    
    /**
     * 检查token是否有效
     */
    fun isTokenValid(): Boolean {
        return try {
            if (!TokenManager.isInitialized()) {
                TokenManager.initialize(context)
            }
            
            val token = TokenManager.getAccessToken()
            val isExpired = TokenManager.isTokenExpired()
            
            // Valid only when a token is present and not expired; for example, an empty token
            // yields false whatever the expiry check says.
            token.isNotEmpty() && !isExpired
        } catch (e: Exception) {
            LogManager.e(TAG, *arrayOf<Any>("检查token有效性失败", e))
            false
        }
    }
    
    /**
     * 获取token信息用于调试
     */
    fun getTokenSummary(): String {
        return try {
            if (!TokenManager.isInitialized()) {
                TokenManager.initialize(context)
            }
            TokenManager.getTokenSummary()
        } catch (e: Exception) {
            "获取token摘要失败: ${e.message}"
        }
    }
}
