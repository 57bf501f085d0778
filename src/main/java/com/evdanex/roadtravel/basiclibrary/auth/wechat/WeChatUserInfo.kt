/*
 * Converts a raw user-info response into a profile. It returns null when the response has a
 * nonzero error code or an empty or missing openid. A missing nickname becomes the fixed label
 * 微信用户.
 */
package com.evdanex.roadtravel.basiclibrary.auth.wechat

data class WeChatUserInfo(
    val openId: String,
    val unionId: String?,
    val nickname: String,
    val avatar: String?,
    val sex: String,
    val province: String?,
    val city: String?,
    val country: String?
) {
    companion object {
        fun fromResponse(response: WeChatUserInfoResponse): WeChatUserInfo? {
            if (!response.isSuccess || response.openid.isNullOrEmpty()) {
                return null
            }
            
            // Sex arrives already mapped to a text label by sexString. The other optional fields
            // pass through as given, so null stays null.
            return WeChatUserInfo(
                openId = response.openid,
                unionId = response.unionid,
                nickname = response.nickname ?: "微信用户",
                avatar = response.headimgurl,
                sex = response.sexString,
                province = response.province,
                city = response.city,
                country = response.country
            )
        }
    }
}
