package com.evdanex.roadtravel.basiclibrary.auth.wechat

/**
 * WeChat check token response data class
 */
data class WeChatCheckTokenResponse(
    val errcode: Int,
    val errmsg: String?
) {
    /**
     * Only errcode 0 means valid. Any other code means invalid.
     */
    fun isValid(): Boolean = errcode == 0
}
