/*
 * Holds the raw user-info reply. Profile fields and the error fields errcode and errmsg share one
 * shape, and derived getters judge success.
 */
package com.evdanex.roadtravel.basiclibrary.auth.wechat

data class WeChatUserInfoResponse(
    val openid: String?,
    val nickname: String?,
    val sex: Int?,
    val province: String?,
    val city: String?,
    val country: String?,
    val headimgurl: String?,
    val privilege: List<String>?,
    val unionid: String?,
    // 错误码
    val errcode: Int?,
    val errmsg: String?
) {
    /**
     * A missing errcode counts as success, the same as 0.
     */
    val isSuccess: Boolean
        get() = errcode == null || errcode == 0
    
    val errorMessage: String
        get() = errmsg ?: "未知错误"
    
    val sexString: String
        get() = when (sex) {
            1 -> "男"
            2 -> "女"
            else -> "未知"
        }
}
