/*
 * Base token provider whose failure hook only logs a warning and is open for subclasses to
 * replace, plus token checks. isTokenExpiringSoon relies on getTokenExpirationTime and treats a
 * non-positive result as no known expiry.
 */
package com.evdanex.roadtravel.basiclibrary.network.auth

import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.network.interceptors.TokenProvider

/**
 * 默认的Token提供者实现
 */
open class DefaultTokenProvider : TokenProvider {

    companion object {
        private const val TAG = "DefaultTokenProvider"
    }

    override fun onAuthFailure() {
        // 只记录日志，不执行具体业务操作
        LogManager.tag("Network").w("DefaultTokenProvider: 认证失败，需要重新登录")
        
        // 子类可以重写此方法实现具体的业务逻辑
    }

    /**
     * 检查token是否有效
     */
    fun isTokenValid(token: String?): Boolean {
        // Null or empty fails; otherwise more than ten characters are needed, so a 10-character
        // token is invalid and an 11-character one is valid.
        return !token.isNullOrEmpty() && token.length > 10
    }

    /**
     * 检查token是否即将过期
     * @param token 要检查的token
     * @param thresholdMinutes 阈值分钟数
     */
    fun isTokenExpiringSoon(token: String?, thresholdMinutes: Int = 5): Boolean {
        val expirationTime = getTokenExpirationTime(token)
        if (expirationTime > 0) {
            val currentTime = System.currentTimeMillis()
            val timeUntilExpiry = expirationTime - currentTime
            // The default 5 minutes gives 300000 ms; an expiry that has already passed makes the
            // difference negative, which also counts as expiring soon.
            val thresholdMs = thresholdMinutes * 60 * 1000L
            return timeUntilExpiry <= thresholdMs
        }
        
        return false
    }

    /**
     * 获取token过期时间（时间戳）
     * @param token 要解析的token
     * @return 过期时间戳，当前实现始终返回0
     */
    fun getTokenExpirationTime(token: String?): Long {
        return 0L
    }
}
