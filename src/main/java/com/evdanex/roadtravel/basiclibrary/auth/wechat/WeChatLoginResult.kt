package com.evdanex.roadtravel.basiclibrary.auth.wechat

/**
 * 微信登录结果
 */
sealed class WeChatLoginResult {
    /**
     * 登录成功
     * @param code 授权码
     * @param state 状态参数
     */
    data class Success(
        val code: String,
        val state: String?
    ) : WeChatLoginResult()
    
    /**
     * 用户取消登录
     */
    object Cancelled : WeChatLoginResult()
    
    /**
     * 用户拒绝授权
     */
    object Denied : WeChatLoginResult()
    
    /**
     * 登录失败
     * @param message 错误信息
     */
    data class Error(val message: String) : WeChatLoginResult()
}
