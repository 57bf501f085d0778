/*
 * Combines a WeChat authorization step and a backend login call into one suspending operation that
 * returns a WeChatLoginServiceResult. A process-wide singleton lazily holds a WeChatLoginManager
 * and a Retrofit client for token and profile requests. Initialization, the install check and SDK
 * callbacks are passed straight to the manager instance that performLogin also uses. performLogin
 * runs on the IO dispatcher and waits for the manager's login result. Only a successful
 * authorization sends its code to the app's backend; each other outcome becomes the matching
 * service result, and exceptions become Error results.
 */
package com.evdanex.roadtravel.basiclibrary.auth.wechat

import android.content.Context

import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.network.NetworkManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 微信登录服务封装类
 * 
 * 对外提供完整的微信登录功能：
 * 1. initialize() - 初始化微信SDK
 * 2. performLogin() - 执行完整登录流程（包含后端通信）
 * 3. handleLoginCallback() - 处理微信回调
 * 4. isWeChatInstalled() - 检查微信安装状态
 */
class WeChatLoginService private constructor() {
    
    companion object {
        private const val TAG = "WeChatLoginService %s"
        
        /**
         * Volatile makes an instance written inside the lock visible to threads that read it
         * outside the lock. The second null check inside synchronized stops two threads that both
         * saw null from building two instances.
         */
        @Volatile
        private var INSTANCE: WeChatLoginService? = null
        
        fun getInstance(): WeChatLoginService {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: WeChatLoginService().also { INSTANCE = it }
            }
        }
    }
    
    /**
     * Lazy, so the manager singleton is fetched on first use rather than when this service is
     * constructed.
     */
    private val weChatLoginManager by lazy { WeChatLoginManager.getInstance() }
    
    /**
     * Built once on first access and then reused; the Gson converter parses JSON bodies into the
     * declared response types.
     */
    private val weChatApiService by lazy {
        val retrofit = Retrofit.Builder()
            .baseUrl("https://api.weixin.qq.com/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        retrofit.create(WeChatApiService::class.java)
    }
    
    /**
     * 初始化微信SDK
     * @param context 应用上下文
     * @return 是否初始化成功
     */
    fun initialize(context: Context): Boolean {
        return weChatLoginManager.initialize(context)
    }
    
    /**
     * 检查微信是否安装
     */
    fun isWeChatInstalled(): Boolean {
        return weChatLoginManager.isWeChatInstalled()
    }
    
    /**
     * 执行完整的微信登录流程
     * 包含：微信授权 -> 服务端登录
     */
    suspend fun performLogin(context: Context): WeChatLoginServiceResult {
        // The outer try turns exceptions from getApiService or the manager's login into an Error
        // prefixed "登录异常", which keeps them apart from backend-call failures handled below.
        return withContext(Dispatchers.IO) {
            try {
                LogManager.d(TAG, "开始微信登录流程")
                
                val apiService = NetworkManager.getApiService(context)
                
                // 1. 执行微信授权登录
                when (val authResult = weChatLoginManager.login()) {
                    is WeChatLoginResult.Success -> {
                        LogManager.d(TAG, "微信授权成功，开始调用服务端登录接口，code=${authResult.code}")
                        
                        // 2. 调用服务端登录接口
                        try {
                            // The authorization code is sent to the backend together with the
                            // constant first argument.
                            val loginResponse = apiService.login(1, authResult.code)
                            
                            // Only a backend code of 0 counts as success; any other value returns
                            // Error carrying the backend's msg text.
                            if (loginResponse.code == 0) {
                                // 服务端登录成功
                                LogManager.d(TAG, "服务端登录成功 ${loginResponse.data}")
                                // The user info is filled from backend data, with unionId taken
                                // from the backend's userId, sex fixed to "1" and the location
                                // fields empty. The refresh token is passed as null and expiresIn
                                // is always 7200. needPhone is copied through, so a backend reply
                                // with needPhone true reaches the caller as a Success with
                                // needPhone true.
                                return@withContext WeChatLoginServiceResult.Success(
                                    WeChatUserInfo(
                                        openId = loginResponse.data.openId,
                                        unionId = loginResponse.data.userId,
                                        nickname = loginResponse.data.nickname,
                                        avatar = loginResponse.data.avatar,
                                        sex = "1", // 默认值
                                        country = "",
                                        province = "",
                                        city = ""
                                    ),
                                    loginResponse.data.token, null,
                                    expiresIn = 7200,
                                    needPhone = loginResponse.data.needPhone
                                )
                            } else {
                                // 服务端登录失败
                                LogManager.w(TAG, "服务端登录失败: ${loginResponse.msg}")
                                return@withContext WeChatLoginServiceResult.Error("登录失败: ${loginResponse.msg}")
                            }
                        } catch (e: Exception) {
                            // Failures of the backend call are reported with the "网络异常" prefix
                            // instead of reaching the outer catch.
                            LogManager.e(TAG, "调用服务端登录接口异常", e)
                            return@withContext WeChatLoginServiceResult.Error("网络异常: ${e.message}")
                        }
                    }
                    
                    is WeChatLoginResult.Error -> {
                        LogManager.w(TAG, "微信登录失败: ${authResult.message}")
                        return@withContext WeChatLoginServiceResult.Error(authResult.message)
                    }
                    
                    WeChatLoginResult.Cancelled -> {
                        LogManager.d(TAG, "用户取消微信登录")
                        return@withContext WeChatLoginServiceResult.Cancelled
                    }
                    
                    WeChatLoginResult.Denied -> {
                        LogManager.d(TAG, "用户拒绝微信授权")
                        return@withContext WeChatLoginServiceResult.Denied
                    }
                }
                
            } catch (e: Exception) {
                LogManager.e(TAG, "微信登录流程异常", e)
                WeChatLoginServiceResult.Error("登录异常: ${e.message}")
            }
        }
    }
    
    /**
     * 通过授权码获取微信访问令牌
     * @param code 微信授权码
     */
    private suspend fun getAccessToken(code: String): WeChatTokenResult {
        return try {
            // Exchanges the authorization code for an access token via the Retrofit client.
            val response = weChatApiService.getAccessToken("YOUR_WECHAT_APP_ID", "", code)
            if (response.isSuccessful) {
                val tokenResponse = response.body()
                // A successful HTTP status can still carry an error payload, so isSuccess is
                // checked as well. access_token and openid are asserted non-null, so a success
                // payload without them throws, and that exception is caught below as an Error. A
                // missing expires_in defaults to 7200.
                if (tokenResponse != null && tokenResponse.isSuccess()) {
                    WeChatTokenResult.Success(
                        tokenResponse.access_token!!,
                        tokenResponse.refresh_token,
                        tokenResponse.expires_in ?: 7200,
                        tokenResponse.openid!!,
                        tokenResponse.unionid
                    )
                } else {
                    // When the body is null there is no payload message, so a fixed text is used.
                    val errorMsg = tokenResponse?.getErrorMessage() ?: "获取token失败"
                    WeChatTokenResult.Error(errorMsg)
                }
            } else {
                // For a non-2xx reply only the status is reported, so a 500 gives "网络请求失败: 500".
                WeChatTokenResult.Error("网络请求失败: ${response.code()}")
            }
        } catch (e: Exception) {
            LogManager.e(TAG, "获取access_token异常", e)
            WeChatTokenResult.Error("网络异常: ${e.message}")
        }
    }
    
    /**
     * 获取用户详细信息
     * @param accessToken 微信访问令牌
     * @param openId 微信用户openId
     */
    private suspend fun getUserInfo(accessToken: String, openId: String): WeChatUserInfoResult {
        return try {
            val response = weChatApiService.getUserInfo(accessToken, openId)
            if (response.isSuccessful) {
                val userInfoResponse = response.body()
                // Three checks must all pass: HTTP success, payload success, and fromResponse
                // returning non-null. A failure at each level gives its own message.
                if (userInfoResponse != null && userInfoResponse.isSuccess) {
                    val userInfo = WeChatUserInfo.fromResponse(userInfoResponse)
                    if (userInfo != null) {
                        WeChatUserInfoResult.Success(userInfo)
                    } else {
                        WeChatUserInfoResult.Error("用户信息解析失败")
                    }
                } else {
                    val errorMsg = userInfoResponse?.errorMessage ?: "获取用户信息失败"
                    WeChatUserInfoResult.Error(errorMsg)
                }
            } else {
                // A non-2xx status is reported the same way as in getAccessToken.
                WeChatUserInfoResult.Error("网络请求失败: ${response.code()}")
            }
        } catch (e: Exception) {
            // Exceptions thrown by the request or by parsing become an Error result, so this
            // method returns a result instead of throwing.
            LogManager.e(TAG, "获取用户信息异常", e)
            WeChatUserInfoResult.Error("网络异常: ${e.message}")
        }
    }
    
    /**
     * 处理微信登录回调
     */
    fun handleLoginCallback(code: String?, state: String?, errCode: Int) {
        // 交由WeChatLoginManager处理回调
        weChatLoginManager.handleLoginCallback(code, state, errCode)
    }
}
