/*
 * Receives WeChat SDK callbacks after an authorization attempt, forwards the result to
 * WeChatLoginService, and then closes. onCreate builds the IWXAPI object and passes the launch
 * intent to handleIntent, which dispatches to onReq or onResp. onNewIntent reuses that same object
 * for later intents. Auth results and failures go through safeHandleLoginCallback, and each
 * failure site passes its own negative errCode so logs show which step failed. The error paths end
 * in finish().
 */
package com.evdanex.roadtravel.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.evdanex.roadtravel.basiclibrary.auth.wechat.WeChatConfig
import com.evdanex.roadtravel.basiclibrary.auth.wechat.WeChatLoginService
import com.evdanex.roadtravel.basiclibrary.auth.wechat.WeChatLoginStateManager
import com.evdanex.roadtravel.basiclibrary.logger.LogManager

/**
 * 微信登录回调Activity
 * 微信授权完成后会跳转到这个Activity
 * 包名: com.evdanex.roadtravel.wxapi.WXEntryActivity
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    
    private var wxApi: IWXAPI? = null
    private val weChatLoginService by lazy { WeChatLoginService.getInstance() }
    
    companion object {
        private const val TAG = "WXEntryActivity %s"
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        try {
            // 初始化微信API
            wxApi = WXAPIFactory.createWXAPI(this, WeChatConfig.APP_ID, false)
            
            // 处理微信回调Intent
            if (wxApi?.handleIntent(intent, this) != true) {
                // The null-safe call gives null when wxApi is null, and `!= true` treats both null
                // and false as failure.
                LogManager.w(TAG, "微信回调处理失败")
                safeHandleLoginCallback(null, null, -998)
                finish()
            }
        } catch (e: Exception) {
            LogManager.e(TAG, "处理微信回调异常", e)
            safeHandleLoginCallback(null, null, -997)
            finish()
        }
    }
    
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later getIntent calls see this newest one.
        setIntent(intent)
        
        try {
            // wxApi is still null if onCreate threw before assigning it; the check then fails and
            // reports -996.
            if (wxApi?.handleIntent(intent, this) != true) {
                LogManager.w(TAG, "处理新Intent失败")
                safeHandleLoginCallback(null, null, -996)
                finish()
            }
        } catch (e: Exception) {
            LogManager.e(TAG, "处理新Intent异常", e)
            safeHandleLoginCallback(null, null, -995)
            finish()
        }
    }
    
    /**
     * 微信请求处理
     */
    override fun onReq(req: BaseReq?) {
        LogManager.d(TAG, "收到微信请求: ${req?.type}")
        // Requests from WeChat are only logged, and the login service is not notified.
        finish()
    }
    
    /**
     * 微信响应处理
     * resp中包含授权码code和state
     */
    override fun onResp(resp: BaseResp?) {
        LogManager.d(TAG, "收到微信响应: type=${resp?.type}, errCode=${resp?.errCode}")
        
        // Only SendAuth responses are processed. The `as?` cast turns a mismatched object into
        // null, which reaches the -1 branch in handleAuthResponse.
        when (resp?.type) {
            ConstantsAPI.COMMAND_SENDAUTH -> {
                // 授权登录响应
                handleAuthResponse(resp as? SendAuth.Resp)
            }
            else -> {
                LogManager.w(TAG, "未知的响应类型: ${resp?.type}")
                safeHandleLoginCallback(null, null, -994)
            }
        }
        
        // Runs for every response type, including the unknown-type branch, so the activity never
        // stays open after a response.
        finish()
    }
    
    /**
     * 处理授权登录响应
     */
    private fun handleAuthResponse(resp: SendAuth.Resp?) {
        if (resp == null) {
            LogManager.w(TAG, "登录响应为空")
            safeHandleLoginCallback(null, null, -1)
            return
        }
        
        // The authorization code is masked in the log, and only its presence is shown.
        LogManager.d(TAG, "处理登录响应: errCode=${resp.errCode}, code=${if (resp.code == null) "null" else "***"}, state=${resp.state}")
        
        try {
            // 使用安全方式处理登录回调
            safeHandleLoginCallback(resp.code, resp.state, resp.errCode)
        } catch (e: Exception) {
            LogManager.e(TAG, "处理登录响应异常", e)
            safeHandleLoginCallback(null, null, -999)
        }
    }
    
    /**
     * 安全的登录回调处理方法
     */
    private fun safeHandleLoginCallback(code: String?, state: String?, errCode: Int) {
        // Any exception from the service is turned into a login-failed event, and a failure while
        // sending that event is only logged. Nothing is rethrown, so errors cannot escape the
        // activity callbacks.
        try {
            // 委托给WeChatLoginService处理，并添加异常保护
            weChatLoginService.handleLoginCallback(code, state, errCode)
        } catch (e: Exception) {
            LogManager.e(TAG, "处理登录回调时发生异常", e)
            
            // 尝试发送失败事件
            try {
                WeChatLoginStateManager.getInstance().sendLoginFailedEvent("微信登录处理异常: ${e.message}")
            } catch (ex: Exception) {
                LogManager.e(TAG, "发送登录失败事件失败", ex)
            }
        }
    }
}
