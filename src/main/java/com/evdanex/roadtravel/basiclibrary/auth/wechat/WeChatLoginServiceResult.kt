/*
 * Outcome of a WeChat login attempt: Success carries user info and token data, Cancelled and
 * Denied carry nothing, and Error carries only a message.
 */
package com.evdanex.roadtravel.basiclibrary.auth.wechat

/**
 * 微信登录服务结果
 */
sealed class WeChatLoginServiceResult {
    data class Success(
        val userInfo: WeChatUserInfo,
        val accessToken: String,
        val refreshToken: String?,
        val expiresIn: Int,
        val needPhone: Boolean? = false
    ) : WeChatLoginServiceResult()

    object Cancelled : WeChatLoginServiceResult()
    object Denied : WeChatLoginServiceResult()
    data class Error(val message: String) : WeChatLoginServiceResult()
}
