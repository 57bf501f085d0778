/*
 * Token exchange result: Success holds the tokens, expiry and open ID, with the refresh token and
 * union ID possibly null; Error holds only a message.
 */
package com.evdanex.roadtravel.basiclibrary.auth.wechat

/**
 * 微信 Token 交换结果
 */
sealed class WeChatTokenResult {
    data class Success(
        val accessToken: String,
        val refreshToken: String?,
        val expiresIn: Int,
        val openId: String,
        val unionId: String?
    ) : WeChatTokenResult()
    data class Error(val message: String) : WeChatTokenResult()
}
