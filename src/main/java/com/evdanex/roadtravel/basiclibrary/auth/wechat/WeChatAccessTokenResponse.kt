/*
 * Models the OAuth2 token reply with every field nullable; it counts as success when errcode is
 * null or 0, and a missing errmsg gets a fixed fallback text.
 */
package com.evdanex.roadtravel.basiclibrary.auth.wechat

/**
 * WeChat access token response data class
 */
data class WeChatAccessTokenResponse(
    val access_token: String?,
    val expires_in: Int?,
    val refresh_token: String?,
    val openid: String?,
    val scope: String?,
    val unionid: String?,
    val errcode: Int?,
    val errmsg: String?
) {
    fun isSuccess(): Boolean = errcode == null || errcode == 0
    fun getErrorMessage(): String = errmsg ?: "未知错误"
}
