/*
 * Login state events sent through WeChatLoginStateManager; the two object cases are singletons, so
 * collectors can match them in a when without comparing fields.
 */
package com.evdanex.roadtravel.basiclibrary.auth.wechat

/**
 * 微信登录状态事件
 * 用于在登录成功、失败、取消或服务未初始化时发送事件
 */
sealed class WeChatLoginStateEvent {
    data class LoginSuccess(val userInfo: WeChatUserInfo) : WeChatLoginStateEvent()
    data class LoginFailed(val errorMessage: String) : WeChatLoginStateEvent()
    object LoginCancelled : WeChatLoginStateEvent()
    object ServiceNotInitialized : WeChatLoginStateEvent()
}
