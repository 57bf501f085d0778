/*
 * Singleton that runs a WeChat authorization login and turns the asynchronous SDK response into a
 * suspend call. initialize must run first: until it does, wxApi is null, so isWeChatInstalled is
 * false and login at once returns the "not installed" error. login stores a one-shot callback that
 * resumes the suspended caller, plus a random state string, and then sends a SendAuth request. The
 * response later reaches handleLoginCallback, which checks the state, maps errCode to a
 * WeChatLoginResult and resumes the caller. loginCallback and expectedState are the shared state
 * of one attempt; each ending path clears them so that a later response cannot resume it again.
 */
package com.evdanex.roadtravel.basiclibrary.auth.wechat

import android.content.Context
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import java.security.SecureRandom
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 微信登录管理器
 * 负责微信SDK的初始化和登录流程管理
 */
class WeChatLoginManager private constructor() {
    
    /**
     * Null until initialize succeeds; every use falls back to false instead of throwing.
     */
    private var wxApi: IWXAPI? = null
    private var loginCallback: ((WeChatLoginResult) -> Unit)? = null
    /**
     * Set by login and consumed by handleLoginCallback or cancelLogin, which may run on a
     * different thread from the one that set it.
     */
    @Volatile
    private var expectedState: String? = null
    private val secureRandom = SecureRandom()
    
    companion object {
        private const val TAG = "WeChatLoginManager %s"
        
        @Volatile
        private var INSTANCE: WeChatLoginManager? = null
        
        /**
         * 获取单例实例
         */
        fun getInstance(): WeChatLoginManager {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the second null check inside the lock stops two threads from each creating an
            // instance.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: WeChatLoginManager().also { INSTANCE = it }
            }
        }
    }
    
    /**
     * 初始化微信SDK
     * @param context 上下文
     * @return 是否初始化成功
     */
    fun initialize(context: Context): Boolean {
        return try {
            wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true)
            // The registerApp result is the return value, and a null wxApi counts as failure.
            val registerResult = wxApi?.registerApp("YOUR_WECHAT_APP_ID") ?: false
            LogManager.d(TAG, "微信SDK初始化结果: $registerResult")
            registerResult
        } catch (e: Exception) {
            LogManager.e(TAG, "微信SDK初始化失败", e)
            false
        }
    }
    
    /**
     * 检查微信是否已安装
     */
    fun isWeChatInstalled(): Boolean {
        return wxApi?.isWXAppInstalled ?: false
    }
    
    /**
     * 发起微信登录授权
     * @return WeChatLoginResult 登录结果
     */
    suspend fun login(): WeChatLoginResult = suspendCancellableCoroutine { continuation ->
        try {
            // Returns before any callback or state is stored, so a stray response later finds
            // nothing to resume.
            if (!isWeChatInstalled()) {
                continuation.resume(WeChatLoginResult.Error("微信未安装"))
                return@suspendCancellableCoroutine
            }
            
            // 设置登录回调
            loginCallback = { result ->
                if (continuation.isActive) {
                    // The isActive check drops a result that arrives after the coroutine was
                    // cancelled, so it is not resumed a second time.
                    continuation.resume(result)
                }
            }
            
            // 构建授权请求
            val loginState = "wechat_login_${generateState()}"
            // Stored before the request is sent so the response can be compared against it.
            expectedState = loginState
            val req = SendAuth.Req().apply {
                scope = "snsapi_userinfo"
                state = loginState
            }
            
            // 发起授权请求
            val sendResult = wxApi?.sendReq(req) ?: false
            // If the request could not be sent, no response is expected, so the pending callback
            // and state are cleared and the caller gets an error.
            if (!sendResult) {
                loginCallback = null
                expectedState = null
                continuation.resume(WeChatLoginResult.Error("发起微信登录失败"))
            }
            
            LogManager.d(TAG, "微信登录请求已发送")
            
        } catch (e: Exception) {
            LogManager.e(TAG, "微信登录异常", e)
            loginCallback = null
            expectedState = null
            continuation.resume(WeChatLoginResult.Error("微信登录异常: ${e.message}"))
        }
    }
    
    private fun generateState(): String {
        // Sixteen random bytes, each formatted as two hex digits, give a 32-character suffix; for
        // example, byte -1 formats as "ff".
        val bytes = ByteArray(16)
        secureRandom.nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }
    
    /**
     * 处理微信登录回调
     * @param code 授权码
     * @param state 状态
     * @param errCode 错误码
     */
    fun handleLoginCallback(code: String?, state: String?, errCode: Int) {
        // Both fields are read and cleared before dispatch, so a duplicate response finds a null
        // callback and null state, and nothing is resumed.
        val callback = loginCallback
        loginCallback = null // 清除回调，防止重复调用
        val expected = expectedState
        expectedState = null
        
        when (errCode) {
            0 -> {
                // A success is rejected when no state is pending (for example after cancelLogin)
                // or the returned state differs, even if a code is present.
                if (expected == null || state != expected) {
                    LogManager.w(TAG, "微信授权state校验失败")
                    callback?.invoke(WeChatLoginResult.Error("授权状态校验失败"))
                } else if (!code.isNullOrEmpty()) {
                    LogManager.d(TAG, "微信授权成功，code: $code, state: $state")
                    callback?.invoke(WeChatLoginResult.Success(code, state))
                } else {
                    LogManager.w(TAG, "微信授权成功但code为空")
                    callback?.invoke(WeChatLoginResult.Error("授权码为空"))
                }
            }
            -2 -> {
                LogManager.d(TAG, "用户取消微信登录")
                callback?.invoke(WeChatLoginResult.Cancelled)
            }
            -4 -> {
                LogManager.d(TAG, "用户拒绝微信授权")
                callback?.invoke(WeChatLoginResult.Denied)
            }
            -1 -> {
                LogManager.w(TAG, "微信登录响应为空")
                callback?.invoke(WeChatLoginResult.Error("微信登录响应异常"))
            }
            -999 -> {
                LogManager.w(TAG, "微信登录处理异常")
                callback?.invoke(WeChatLoginResult.Error("微信登录处理异常"))
            }
            -998 -> {
                LogManager.w(TAG, "微信回调处理失败")
                callback?.invoke(WeChatLoginResult.Error("微信回调处理失败"))
            }
            -997 -> {
                LogManager.w(TAG, "微信回调异常")
                callback?.invoke(WeChatLoginResult.Error("微信回调异常"))
            }
            -996 -> {
                LogManager.w(TAG, "微信新Intent处理失败")
                callback?.invoke(WeChatLoginResult.Error("微信Intent处理失败"))
            }
            -995 -> {
                LogManager.w(TAG, "微信新Intent异常")
                callback?.invoke(WeChatLoginResult.Error("微信Intent异常"))
            }
            -994 -> {
                LogManager.w(TAG, "微信未知响应类型")
                callback?.invoke(WeChatLoginResult.Error("微信响应类型未知"))
            }
            else -> {
                LogManager.w(TAG, "微信登录失败，错误码: $errCode")
                callback?.invoke(WeChatLoginResult.Error("登录失败，错误码: $errCode"))
            }
        }
    }
    
    /**
     * 取消微信登录
     */
    fun cancelLogin() {
        // Resumes a pending login with Cancelled through the same callback, then clears the
        // attempt so a late response is ignored.
        val callback = loginCallback
        callback?.invoke(WeChatLoginResult.Cancelled)
        loginCallback = null
        expectedState = null
    }
}
