/*
 * Holds a WeChat user's profile and token, and judges expiry by comparing expiresTime with
 * System.currentTimeMillis(), so expiresTime must be in epoch milliseconds.
 */
package com.evdanex.roadtravel.basiclibrary.datastore.core

/**
 * 微信用户信息数据类
 */
data class WeChatUserInfoData(
    val openId: String,
    val unionId: String?,
    val nickname: String,
    val avatar: String?,
    val sex: String,
    val province: String?,
    val city: String?,
    val country: String?,
    val accessToken: String,
    val refreshToken: String?,
    val expiresTime: Long,
    val loginTime: Long
) {
    /**
     * 判断Token是否过期
     */
    fun isTokenExpired(): Boolean {
        // Expiry is inclusive: at exactly expiresTime the token already counts as expired.
        return System.currentTimeMillis() >= expiresTime
    }
    
    /**
     * 获取Token剩余有效时间（秒）
     */
    fun getTokenRemainingTime(): Long {
        // Integer division truncates, so 1500 ms left gives 1; once past expiry the result is
        // clamped to 0.
        val remainingTime = (expiresTime - System.currentTimeMillis()) / 1000
        return if (remainingTime > 0) remainingTime else 0
    }
}
