/*
 * Holds a finished login in one of two sealed shapes, so a when over LoginResult covers both
 * without an else branch.
 */
package com.evdanex.roadtravel.ui.activities.login

import com.evdanex.roadtravel.basiclibrary.auth.wechat.WeChatUserInfo

/**
 * 登录结果
 */
sealed class LoginResult {
    /**
     * Here needPhone can also be null, unlike in OtherSuccess.
     */
    data class WeChatSuccess(
        val userInfo: WeChatUserInfo,
        val accessToken: String,
        val refreshToken: String?,
        val expiresIn: Int,
        val needPhone: Boolean? = false
    ) : LoginResult()

    data class OtherSuccess(
        val userId: String,
        val username: String,
        val token: String,
        val needPhone: Boolean = false
    ) : LoginResult()
}
