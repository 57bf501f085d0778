/*
 * The sealed type lets callers match exhaustively on either a parsed profile or an error message.
 */
package com.evdanex.roadtravel.basiclibrary.auth.wechat

sealed class WeChatUserInfoResult {
    data class Success(val userInfo: WeChatUserInfo) : WeChatUserInfoResult()
    data class Error(val message: String) : WeChatUserInfoResult()
}
