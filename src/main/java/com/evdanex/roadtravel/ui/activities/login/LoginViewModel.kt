/*
 * Runs the login screens: WeChat login, password login, phone-code login, registration and sending
 * of verification codes. Each successful path writes user info and tokens to the DataStore and
 * publishes a LoginResult into loginState. Password, phone and register results are repackaged as
 * WeChatLoginServiceResult.Success so that one save routine handles every path. The three public
 * StateFlows each map one field of uiState and share it while observed. apiService is lateinit and
 * is assigned inside initialize's coroutine, so it must be set before the password, phone,
 * register or code calls read it, or Kotlin throws UninitializedPropertyAccessException.
 */
package com.evdanex.roadtravel.ui.activities.login

import android.content.Context

import com.evdanex.roadtravel.basiclibrary.auth.TokenManager
import com.evdanex.roadtravel.basiclibrary.auth.wechat.WeChatLoginService
import com.evdanex.roadtravel.basiclibrary.auth.wechat.WeChatLoginServiceResult
import com.evdanex.roadtravel.basiclibrary.auth.wechat.WeChatUserInfo
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.base.BaseViewModel
import com.evdanex.roadtravel.basiclibrary.mvvm.state.UiState
import com.evdanex.roadtravel.basiclibrary.network.ApiService
import com.evdanex.roadtravel.basiclibrary.network.NetworkManager
import com.evdanex.roadtravel.ui.activities.login.models.LoginResponse

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * 登录页面 ViewModel
 * 管理登录相关的状态和业务逻辑
 */
class LoginViewModel : BaseViewModel<LoginUiState>() {
    companion object {
        private const val TAG = "LoginViewModel %s"
    }

    // 微信登录服务
    private val weChatLoginService: WeChatLoginService by lazy {
        // Resolved on first access, either in initialize or in a login coroutine.
        WeChatLoginService.getInstance()
    }

    // DataStore 仓库
    private val dataStoreRepository: DataStoreRepository by lazy {
        // Some paths below call DataStoreRepository.getInstance() directly instead of using this
        // field, so both forms appear.
        DataStoreRepository.getInstance()
    }

    // 其他登录
    lateinit var apiService: ApiService

    // 登录状态
    val loginState: StateFlow<UiState<LoginResult>> = uiState
        .map { it.loginState }
        .stateIn(
            scope = safeViewModelScope,
            started = SharingStarted.WhileSubscribed(),
            initialValue = UiState.Idle
        )

    // 微信安装状态
    val isWeChatInstalled: StateFlow<Boolean> = uiState
        .map { it.isWeChatInstalled }
        .stateIn(
            scope = safeViewModelScope,
            started = SharingStarted.WhileSubscribed(),
            initialValue = false
        )

    // 错误消息
    val errorMessage: StateFlow<String?> = uiState
        .map { it.errorMessage }
        .stateIn(
            scope = safeViewModelScope,
            started = SharingStarted.WhileSubscribed(),
            initialValue = null
        )

    /**
     * Seeds uiState with LoginUiState's default values, which the mapped flows start from.
     */
    override fun createInitialState(): LoginUiState = LoginUiState()

    /**
     * 初始化登录服务
     * @param context Activity上下文
     */
    fun initialize(context: Context) {
        // The work runs in a coroutine, so initialize returns before apiService is assigned or the
        // install flag is known.
        launch {
            // One catch covers all steps, so a failure skips the steps after it; if getApiService
            // throws, the install flag keeps its previous value and only errorMessage changes.
            try {
                // 获取ApiService
                apiService = NetworkManager.getApiService(context)

                // 初始化微信登录服务
                val isInitialized = weChatLoginService.initialize(context)
                // The initialization result is only logged; the install check below runs whether
                // or not initialization succeeded.
                LogManager.d(TAG, "微信登录服务初始化结果: $isInitialized")

                // 检查微信安装状态
                val isInstalled = weChatLoginService.isWeChatInstalled()
                // This feeds the isWeChatInstalled flow that the screen observes.
                updateState { copy(isWeChatInstalled = isInstalled) }

                LogManager.d(TAG, "微信安装状态: $isInstalled")

            } catch (e: Exception) {
                LogManager.e(TAG, "初始化失败", e)
                updateState {
                    // This sets errorMessage, which is separate from loginState, so clearError and
                    // resetLoginState leave this text in place.
                    copy(errorMessage = "初始化失败: ${e.message}")
                }
            }
        }
    }

    /**
     * 执行微信登录
     * @param context Activity上下文
     */
    fun loginWithWeChat(context: Context) {
        launchWithLoading {
            try {
                LogManager.d(TAG, "开始微信登录")

                // 更新加载状态
                updateState {
                    // Observers of loginState see Loading until one of the outcomes below replaces
                    // it.
                    copy(loginState = UiState.Loading("正在启动微信..."))
                }

                // 检查微信是否安装
                if (!weChatLoginService.isWeChatInstalled()) {
                    updateState {
                        copy(loginState = UiState.Error(message = "请先安装微信客户端"))
                    }
                    // Returning from the lambda ends the coroutine with loginState left as the
                    // Error just set.
                    return@launchWithLoading
                }

                // 执行微信登录
                val result = weChatLoginService.performLogin(context)

                // Each outcome becomes a loginState; Cancelled and Denied both become Error with
                // fixed messages, while Error passes on the service's own message.
                when (result) {
                    is WeChatLoginServiceResult.Success -> {
                        LogManager.d(TAG, "微信登录成功: $result")
                        // 保存用户信息到 DataStore
                        saveWeChatUserInfoToDataStore(result)
                        // Login method codes are 1 here, 2 for password and registration, and 3
                        // for phone; 2 and 3 match the type passed to apiService.login.
                        DataStoreRepository.getInstance().setLastLoginMethod(1)

                        updateState {
                            copy(
                                loginState = UiState.Success(
                                    LoginResult.WeChatSuccess(
                                        userInfo = result.userInfo,
                                        accessToken = result.accessToken,
                                        refreshToken = result.refreshToken,
                                        expiresIn = result.expiresIn,
                                        needPhone = result.needPhone
                                    )
                                )
                            )
                        }
                    }

                    is WeChatLoginServiceResult.Cancelled -> {
                        LogManager.d(TAG, "用户取消微信登录")
                        updateState {
                            copy(loginState = UiState.Error(message = "用户取消登录"))
                        }
                    }

                    is WeChatLoginServiceResult.Denied -> {
                        LogManager.d(TAG, "用户拒绝微信授权")
                        updateState {
                            copy(loginState = UiState.Error(message = "用户拒绝授权"))
                        }
                    }

                    is WeChatLoginServiceResult.Error -> {
                        LogManager.w(TAG, "微信登录失败: ${result.message}")
                        updateState {
                            copy(loginState = UiState.Error(message = result.message))
                        }
                    }
                }
            } catch (e: Exception) {
                LogManager.e(TAG, "微信登录异常", e)
                updateState {
                    // Unlike the outcome branches, this Error keeps the exception object as well
                    // as the message.
                    copy(loginState = UiState.Error(e, message = "登录异常: ${e.message}"))
                }
            }
        }
    }

    /**
     * 保存登录信息并更新登录状态
     */
    suspend fun saveAndLogin(response: LoginResponse) {
        // Called only after the server returned code 0; the whole response is logged.
        LogManager.d(TAG, "保存并转换普通登录的登录信息: $response")
        // 保持状态统一，使用微信登录的数据结构
        val wechatInfo = WeChatUserInfo(
            openId = response.data.userId,  // 使用用户ID作为开放ID
            unionId = response.data.userId, // 同样使用用户ID
            nickname = response.data.nickname,
            avatar = response.data.avatar,
            sex = "1",
            province = "",
            city = "",
            country = ""
        )
        // refreshToken is null, which the save routine stores in DataStore as "" but passes to
        // TokenManager as null; expiresIn is the fixed 7200 noted below.
        val wechatResult = WeChatLoginServiceResult.Success(
            userInfo = wechatInfo,
            accessToken = response.data.token, // 使用主要token
            refreshToken = null,  // 普通登录通常没有refresh token
            expiresIn = 7200,     // 默认2小时
            needPhone = response.data.needPhone
        )
        saveWeChatUserInfoToDataStore(wechatResult)

        // A null needPhone becomes false in the published result, although the saved Success
        // object kept it unchanged.
        updateState {
            copy(
                loginState = UiState.Success(
                    LoginResult.OtherSuccess(
                        userId = response.data.userId,
                        username = response.data.nickname,
                        token = response.data.token,
                        needPhone = response.data.needPhone ?: false
                    )
                )
            )
        }
    }

    /**
     * 账号密码登录
     * @param username 用户名
     * @param password 密码（明文）
     */
    fun loginWithPassword(username: String, password: String) {
        launch {
            // A response code of 0 means success; any other code shows response.msg and returns
            // before anything is stored.
            val response = apiService.login(2, username = username, password = password)
            if (response.code != 0) {
                LogManager.d("登录失败，${response.msg}")
                showToast(response.msg)
                return@launch
            }

            // The typed username and password are stored with an empty phone before saveAndLogin
            // writes tokens and publishes the state.
            DataStoreRepository.getInstance().apply {
                setLastLoginMethod(2)
                setUserInfo(response.data.userId, username, "", password)
                setPasswordLoginUsername(username)
            }

            saveAndLogin(response)
        }
    }

    /**
     * 手机验证码登录
     * @param phone 手机号
     * @param code 验证码
     */
    fun loginWithPhoneCode(phone: String, code: String) {
        launch {
            // Type 3 sends the phone and code in place of the username and password.
            val response = apiService.login(3, phone = phone, phonCode = code)
            if (response.code != 0) {
                LogManager.d("登录失败，${response.msg}")
                showToast(response.msg)
                return@launch
            }

            DataStoreRepository.getInstance().apply {
                setLastLoginMethod(3)
                // This call passes three values with no password, storing the server's nickname
                // rather than anything typed.
                setUserInfo(response.data.userId, response.data.nickname, phone)
            }

            saveAndLogin(response)
        }
    }

    // 注册
    fun register(
        username: String,
        phone: String,
        code: String,
        password: String,
        onSuccess: () -> Unit = {},
        onFailure: (String) -> Unit = {}
    ) {
        launch {
            // On failure, the message goes to both the toast and onFailure, and nothing is stored.
            val response = apiService.register(username, phone, code, password)
            if (response.code != 0) {
                LogManager.d("注册失败，${response.message}")
                showToast(response.message)
                onFailure(response.message)
                return@launch
            }

            // 保持状态统一，使用微信登录的数据结构
            val wechatInfo = WeChatUserInfo(
                openId = response.data?.userId ?: "",  // 使用用户ID作为开放ID
                unionId = response.data?.userId ?: "", // 同样使用用户ID
                nickname = response.data?.nickname ?: "",
                avatar = response.data?.avatar ?: "",
                sex = "1",
                province = "",
                city = "",
                country = ""
            )
            // needPhone is fixed to false for registration, unlike saveAndLogin, which takes it
            // from the response.
            val wechatResult = WeChatLoginServiceResult.Success(
                userInfo = wechatInfo,
                accessToken = response.data?.token ?: "", // 使用主要token
                refreshToken = null,  // 普通登录通常没有refresh token
                expiresIn = 7200,     // 默认2小时
                needPhone = false
            )
            saveWeChatUserInfoToDataStore(wechatResult)

            // 保存登录信息
            dataStoreRepository.apply {
                // The username and password are kept as for password login, and the phone from the
                // form is kept as well.
                setUserInfo(response.data?.userId ?: "", username, phone, password)
                setPasswordLoginUsername(username)
            }

            // A registered account is recorded as password login, code 2.
            dataStoreRepository.setLastLoginMethod(2)

            // 更新登录状态
            updateState {
                copy(
                    loginState = UiState.Success(
                        LoginResult.OtherSuccess(
                            userId = response.data?.userId ?: "",
                            username = response.data?.nickname ?: "",
                            token = response.data?.token ?: "",
                            needPhone = false
                        )
                    )
                )
            }

            // onSuccess runs only after the DataStore writes and the state update have finished.
            onSuccess()
        }
    }

    /**
     * 发送手机验证码
     * @param phone 手机号
     * @param type 验证码类型
     * @param onResult 结果回调，参数为是否发送成功
     */
    fun sendPhoneCode(phone: String, type: Int = 1, onResult: (Boolean) -> Unit = {}) {
        // Each path calls onResult once, with true only when the response code is 0; exceptions
        // are caught here, unlike in the login calls.
        launch {
            try {
                val response = apiService.sendPhoneCode(phone, type)
                if (response.code == 0) {
                    showToast("验证码发送成功")
                    onResult(true)
                } else {
                    showToast("验证码发送失败：${response.message}")
                    onResult(false)
                }
            } catch (e: Exception) {
                showToast("验证码发送失败：${e.message}")
                onResult(false)
            }
        }
    }

    /**
     * 清除错误状态
     */
    fun clearError() {
        updateState {
            // Only an Error is reset to Idle; Loading or Success stay as they are.
            copy(loginState = if (loginState is UiState.Error) UiState.Idle else loginState)
        }
    }

    /**
     * 重置登录状态
     */
    fun resetLoginState() {
        updateState {
            // Unlike clearError, this resets any state, including Success.
            copy(loginState = UiState.Idle)
        }
    }

    /**
     * 保存微信用户信息到 DataStore
     * @param result 微信登录成功结果
     */
    private suspend fun saveWeChatUserInfoToDataStore(result: WeChatLoginServiceResult.Success) {
        // Failures are logged and not rethrown, so callers go on to publish Success whatever
        // happens here.
        try {
            LogManager.d(TAG, "开始保存微信用户信息到 DataStore")
            // Null optional fields are stored as "" because the DataStore call takes non-null
            // values.
            dataStoreRepository.saveWeChatUserInfo(
                openId = result.userInfo.openId,
                unionId = result.userInfo.unionId ?: "",
                nickname = result.userInfo.nickname,
                avatar = result.userInfo.avatar ?: "",
                sex = result.userInfo.sex,
                province = result.userInfo.province ?: "",
                city = result.userInfo.city ?: "",
                country = result.userInfo.country ?: "",
                accessToken = result.accessToken,
                refreshToken = result.refreshToken ?: "",
                expiresIn = result.expiresIn
            )
            // The inner try keeps a TokenManager failure from reaching the outer catch, so the
            // DataStore success log below still runs.
            try {
                // When TokenManager is not initialized, the tokens exist only in DataStore and
                // only a warning is logged.
                if (TokenManager.isInitialized()) {
                    TokenManager.saveTokens(
                        accessToken = result.accessToken,
                        refreshToken = result.refreshToken,
                        expiresIn = result.expiresIn
                    )
                    LogManager.d(TAG, "TokenManager 缓存更新成功")

                    // 记录最终状态
                    val finalStatus = TokenManager.getTokenSummary()
                    LogManager.d(TAG, "TokenManager 状态: $finalStatus")

                    // 验证可以正常获取token
                    val accessToken = TokenManager.getAccessToken()
                    LogManager.d(
                        TAG,
                        "当前可获取的 token: ${if (accessToken.isNotEmpty()) "有效" else "空"}"
                    )
                } else {
                    LogManager.w(TAG, "TokenManager 未初始化")
                }
            } catch (e: Exception) {
                LogManager.w(TAG, "更新 TokenManager 缓存失败，但不影响登录流程", e)
            }
            LogManager.d(TAG, "微信用户信息保存到 DataStore 成功")
        } catch (e: Exception) {
            LogManager.e(TAG, "保存微信用户信息到 DataStore 失败", e)
        }
    }

}
