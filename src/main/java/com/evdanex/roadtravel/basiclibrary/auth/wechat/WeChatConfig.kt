/*
 * Holds the WeChat OAuth2 app settings as compile-time constants, plus a validity check that
 * getConfigStatus turns into one of two fixed status messages.
 */
package com.evdanex.roadtravel.basiclibrary.auth.wechat

/**
 * WeChat configuration
 * Contains WeChat OAuth2 parameters
 */
object WeChatConfig {
    
    // WeChat App Configuration
    const val APP_ID = "YOUR_WECHAT_APP_ID"
    const val APP_SECRET = ""
    const val API_BASE_URL = "https://api.weixin.qq.com/"
    const val SCOPE = "snsapi_userinfo"
    
    /**
     * 检查微信配置是否有效
     */
    fun isConfigValid(): Boolean {
        // All four conditions must hold; failing any one makes the config invalid, and the status
        // text then asks for real credentials.
        return APP_ID.isNotEmpty() && APP_SECRET.isNotEmpty() && 
               !APP_ID.startsWith("wx") && !APP_SECRET.startsWith("test")
    }
    
    /**
     * 获取配置状态信息
     */
    fun getConfigStatus(): String {
        return if (isConfigValid()) {
            "微信配置已设置"
        } else {
            "微信配置未设置，请配置真实的AppId和AppSecret"
        }
    }
}
