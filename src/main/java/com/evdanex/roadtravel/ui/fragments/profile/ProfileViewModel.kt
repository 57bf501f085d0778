/*
 * Backs the profile screen with StateFlows for login state, the WeChat user, the server user
 * record, membership and order counts, which the UI collects. Construction loads the local user
 * and order counts. Server data comes from loadServerUserInfo, whose success path saves the
 * record, persists a few of its fields and then derives membership from it, so membership needs
 * the server record set first. Login checks go through the shared WeChatUserManager instance.
 * Logout and account deletion call the repository, clear the local flows, and report results
 * through toasts and an optional callback.
 */
package com.evdanex.roadtravel.ui.fragments.profile

import android.content.Context

import androidx.lifecycle.viewModelScope

import com.evdanex.roadtravel.basiclibrary.auth.TokenManager
import com.evdanex.roadtravel.basiclibrary.auth.wechat.WeChatUserManager
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository
import com.evdanex.roadtravel.basiclibrary.datastore.core.WeChatUserInfoData
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.base.BaseViewModel
import com.evdanex.roadtravel.basiclibrary.mvvm.state.NavigationEvent
import com.evdanex.roadtravel.basiclibrary.mvvm.state.Resource
import com.evdanex.roadtravel.ui.fragments.profile.models.UserInfoData
import com.evdanex.roadtravel.ui.fragments.profile.repository.UserInfoRepository

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 个人模块ViewModel
 * 负责个人模块的数据管理和业务逻辑
 */
class ProfileViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val userInfoRepository: UserInfoRepository
) : BaseViewModel<ProfileUiState>() {

    companion object {
        private const val TAG = "ProfileViewModel"
    }

    /** 微信用户管理实例 */
    private val weChatUserManager = WeChatUserManager.getInstance()


    /** 微信用户信息 */
    private val _userInfo = MutableStateFlow<WeChatUserInfoData?>(null)
    /**
     * Null while logged out or after any failed load; only loadUserInfo fills it, from the WeChat
     * manager rather than the server.
     */
    val userInfo: StateFlow<WeChatUserInfoData?> = _userInfo.asStateFlow()

    /** 服务端用户信息 */
    private val _serverUserInfo = MutableStateFlow<UserInfoData?>(null)
    /**
     * Filled only by a successful loadServerUserInfo, and read back by loadMembershipInfo to build
     * membership.
     */
    val serverUserInfo: StateFlow<UserInfoData?> = _serverUserInfo.asStateFlow()

    /** 登录状态 */
    private val _isLoggedIn = MutableStateFlow(false)
    /**
     * Holds the last value seen by loadUserInfo, or false after logout, account deletion or a load
     * error; checkLoginStatus returns this snapshot without asking the manager again.
     */
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    /** 会员信息 */
    private val _membershipInfo = MutableStateFlow<MembershipInfo?>(null)
    /**
     * Derived from serverUserInfo and cleared in the same places it is, so it never outlives the
     * server record on logout or failure paths.
     */
    val membershipInfo: StateFlow<MembershipInfo?> = _membershipInfo.asStateFlow()

    /** 订单统计 */
    private val _orderCounts = MutableStateFlow(OrderCounts())
    /**
     * Starts as a default OrderCounts until loadOrderCounts assigns values.
     */
    val orderCounts: StateFlow<OrderCounts> = _orderCounts.asStateFlow()

    /** 上次刷新时间 - 用于防抖动 */
    private var lastRefreshTime = 0L

    /**
     * Both loads start coroutines, so construction returns before either finishes; server info and
     * membership are not loaded here and wait for refresh or refreshUserInfo.
     */
    init {
        LogManager.d(TAG, "ProfileViewModel启动")
        loadUserInfo()
        loadOrderCounts()
    }

    /**
     * Initialized after the init block runs; this works only because nothing in init reads it, and
     * refreshUserInfo is called after construction.
     */
    private val refreshCooldownMs = 1000L // 1秒刷新冷却时间

    override fun createInitialState(): ProfileUiState = ProfileUiState()

    /**
     * 加载用户信息
     */
    fun loadUserInfo() {
        viewModelScope.launch {
            try {
                // Loading is raised before the login check and lowered in finally, so it drops on
                // the success, logged-out and exception paths alike.
                _isLoading.value = true
                
                // 检查是否已登录
                val isLoggedIn = weChatUserManager.isWeChatLoggedIn()
                _isLoggedIn.value = isLoggedIn
                
                // When logged in, only the WeChat user is replaced; server and membership flows
                // keep their previous values until loadServerUserInfo runs.
                if (isLoggedIn) {
                    val userInfo = weChatUserManager.getCurrentWeChatUser()
                    _userInfo.value = userInfo

                    LogManager.d(TAG, "用户信息加载成功: ${userInfo?.nickname}")
                } else {
                    _userInfo.value = null
                    _serverUserInfo.value = null
                    _membershipInfo.value = null
                    LogManager.d(TAG, "用户未登录，清空服务端数据")
                }
            } catch (e: Exception) {
                LogManager.e(TAG, "加载用户信息失败", e)
                _userInfo.value = null
                _isLoggedIn.value = false
                _serverUserInfo.value = null
                _membershipInfo.value = null
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * 加载服务端用户信息
     * @param forceRefresh 是否强制刷新
     */
    fun loadServerUserInfo(forceRefresh: Boolean = false) {
        // Uses the base class launch rather than viewModelScope directly, unlike loadUserInfo.
        launch {
            try {
                // 检查登录状态
                val isLoggedIn = weChatUserManager.isWeChatLoggedIn()
                
                // Checks the manager again instead of reading _isLoggedIn, because loadUserInfo
                // may not have finished updating it yet.
                if (!isLoggedIn) {
                    LogManager.d(TAG, "用户未登录，跳过服务端用户信息加载")
                    _serverUserInfo.value = null
                    _membershipInfo.value = null
                    return@launch
                }
                
                LogManager.d(TAG, "开始加载服务端用户信息 (强制刷新: $forceRefresh)")
                
                // Inside onSuccess, the record is stored before loadMembershipInfo is called,
                // since that method reads _serverUserInfo.value and would otherwise find nothing.
                // Persisting to DataStore runs in its own coroutine, so membership loading does
                // not wait for it.
                handleResource(userInfoRepository.getUserInfo(forceRefresh),
                    onSuccess = { userInfo ->
                        _serverUserInfo.value = userInfo
                        launch {
                            DataStoreRepository.getInstance().setUserInfo(
                                userId = userInfo.id.toString(),
                                userName = userInfo.username,
                                phoneNum = userInfo.phone
                            )
                        }
                        LogManager.d(TAG, "服务端用户信息加载成功: $userInfo")
                        // 根据用户信息更新会员信息
                        loadMembershipInfo()
                    },
                    onError = { _, message, _ ->
                        LogManager.e(TAG, "服务端用户信息加载失败: $message")
                        _serverUserInfo.value = null
                        _membershipInfo.value = null
                    }
                )
                
            } catch (e: Exception) {
                LogManager.e(TAG, "加载服务端用户信息异常", e)
                _serverUserInfo.value = null
                _membershipInfo.value = null
            }
        }
    }

    /**
     * 刷新用户信息
     * @param forceRefresh 是否强制刷新
     */
    fun refreshUserInfo(forceRefresh: Boolean = true) {
        // A skipped call does not update lastRefreshTime. Example: a refresh at 5000 ms passes;
        // one at 5600 ms gives 600 < 1000 and is skipped; one at 6000 ms gives 1000, which is not
        // below the cooldown, and proceeds. Because the field starts at 0, the first call always
        // passes.
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastRefreshTime < refreshCooldownMs) {
            LogManager.d(TAG, "刷新请求过于频繁，跳过本次刷新")
            return
        }
        
        lastRefreshTime = currentTime
        LogManager.d(TAG, "开始刷新用户信息 (强制刷新: $forceRefresh)")
        // Both loads run concurrently; the server load does its own login check instead of waiting
        // for loadUserInfo.
        loadUserInfo()
        loadServerUserInfo(forceRefresh)
    }


    /**
     * 获取用户显示名称
     */
    suspend fun getUserDisplayName(): String {
        // Any exception from the manager falls back to a fixed default name, so callers always get
        // a string.
        return try {
            weChatUserManager.getUserDisplayName()
        } catch (e: Exception) {
            LogManager.e(TAG, "获取用户显示名称失败", e)
            "微信用户"
        }
    }

    /**
     * 加载会员信息
     */
    fun loadMembershipInfo() {
        viewModelScope.launch {
            try {
                if(!weChatUserManager.isWeChatLoggedIn()) {
                    LogManager.d(TAG, "用户未登录，跳过会员信息加载")
                    _membershipInfo.value = null
                    return@launch
                }

                // Reads the current snapshot only. If server info has not arrived, membership is
                // left unchanged, and the later success path in loadServerUserInfo calls this
                // method again.
                val serverUserInfo = _serverUserInfo.value
                if (serverUserInfo != null) {
                    LogManager.d("用户信息获取成功开始覆盖原始信息")
                    val membershipInfo = MembershipInfo.fromServerUserInfo(serverUserInfo)
                    _membershipInfo.value = membershipInfo
                    LogManager.d(TAG, "会员信息加载成功: ${membershipInfo.type}")
                } else {
                    LogManager.d("服务端用户信息尚未加载，等待中...")
                }
            } catch (e: Exception) {
                LogManager.e(TAG, "加载会员信息失败", e)
            }
        }
    }

    /**
     * 续费会员
     */
    fun renewMembership() {
        // Only logs the click; no membership state changes here.
        viewModelScope.launch {
            try {
                LogManager.d(TAG, "用户点击续费")
            } catch (e: Exception) {
                LogManager.e(TAG, "续费操作失败", e)
            }
        }
    }

    /**
     * 加载订单统计（模拟数据）
     */
    fun loadOrderCounts() {
        // Assigns fixed counts in one step, replacing the whole OrderCounts value, so collectors
        // never see a partially updated object.
        viewModelScope.launch {
            try {
                // 暂时使用模拟数据
                _orderCounts.value = OrderCounts(
                    totalOrders = 12,
                    pendingPayment = 2,
                    pendingTravel = 1,
                    afterSales = 0
                )
                LogManager.d(TAG, "订单统计加载成功")
            } catch (e: Exception) {
                LogManager.e(TAG, "加载订单统计失败", e)
            }
        }
    }

    /**
     * 处理订单点击事件
     */
    fun handleOrderClick(orderType: String) {
        // Every order type gets the same log line and toast; orderType is used only in the log.
        launch {
            LogManager.d(TAG, "点击订单类型: $orderType")
            showToast("功能正在开发中...")
        }
    }

    /**
     * 处理菜单项点击事件 - 分支走向
     */
    fun handleMenuClick(menuItem: MenuItem) {
        launch {
            LogManager.d(TAG, "点击功能菜单: ${menuItem.title}")
            
            // 分支走向：根据不同功能类型跳转到对应页面
            when (menuItem.title) {

                "行程收藏" -> {
                    // 跳转到行程收藏页面
                    LogManager.d(TAG, "跳转到行程收藏页面")
                    showToast("点击了行程收藏")
                    LogManager.d(TAG, "准备发送导航事件，目标类名: com.evdanex.roadtravel.ui.activities.favorite.FavoritePlansActivity")
                    // The target is a class-name string, so renaming or moving that activity is
                    // not caught at compile time.
                    sendNavigationEvent(NavigationEvent.ToActivity("com.evdanex.roadtravel.ui.activities.favorite.FavoritePlansActivity"))
                    LogManager.d(TAG, "导航事件已发送")
                }
                
                "关于我们" -> {
                    // 跳转到关于我们页面
                    LogManager.d(TAG, "跳转到关于我们页面")
                    LogManager.d(TAG, "准备发送导航事件，目标类名: com.evdanex.roadtravel.ui.activities.about.AboutUsActivity")
                    sendNavigationEvent(NavigationEvent.ToActivity("com.evdanex.roadtravel.ui.activities.about.AboutUsActivity"))
                    LogManager.d(TAG, "导航事件已发送")
                }
                
                else -> {
                    // Unmatched titles get a warning log and a toast; no navigation happens.
                    LogManager.w(TAG, "未知的菜单项: ${menuItem.title}")
                    showToast("功能正在开发中...")
                }
            }
        }
    }

    /**
     * 退出登录
     * @param onSuccess 成功后的回调
     */
    fun logout(onSuccess: (() -> Unit)? = null) {
        // A server-side logout failure does not stop local cleanup; the local WeChat logout result
        // alone decides success.
        launch {
            try {
                LogManager.d(TAG, "开始执行退出登录")
                
                // 1. 调用服务端API退出登录
                when (val result = userInfoRepository.logout()) {
                    is Resource.Success -> {
                        LogManager.d(TAG, "服务端退出登录成功")
                    }
                    is Resource.Error -> {
                        LogManager.w(TAG, "服务端退出登录失败: ${result.message}，继续清除本地数据")
                    }
                    is Resource.Loading -> {
                        // 不应该出现Loading状态
                    }
                }
                
                // 2. 清除本地微信登录数据
                val success = weChatUserManager.weChatLogout()
                
                // Local flows are cleared and onSuccess runs only when weChatLogout returns true;
                // on false, all state is kept and only a toast is shown.
                if (success) {
                    // 清空本地状态
                    _userInfo.value = null
                    _serverUserInfo.value = null
                    _isLoggedIn.value = false
                    _membershipInfo.value = null
                    LogManager.d(TAG, "退出登录成功")
                    showToast("退出登录成功")
                    onSuccess?.invoke()
                } else {
                    LogManager.w(TAG, "退出登录失败")
                    showToast("退出登录失败")
                }
            } catch (e: Exception) {
                LogManager.e(TAG, "退出登录异常", e)
                showToast("退出登录失败: ${e.message}")
            }
        }
    }

    /**
     * 注销账户
     * @param onSuccess 成功后的回调
     */
    fun logoff(onSuccess: (() -> Unit)? = null) {
        // Unlike logout, local data is cleared only after the server confirms deletion; an Error
        // or Loading result returns early and leaves every flow and stored value untouched.
        launch {
            try {
                LogManager.d(TAG, "开始执行账户注销")
                
                // 1. 调用服务端注销账户接口
                when (val result = userInfoRepository.logoff()) {
                    is Resource.Success -> {
                        LogManager.d(TAG, "账户注销成功")
                        
                        // 2.1 清除服务端用户信息在Android本地DataStore中的数据
                        DataStoreRepository.getInstance().clearWeChatUserInfo()
                        
                        // 2.2 清除服务端token在Android本地DataStore中的Token
                        if (TokenManager.isInitialized()) {
                            // Tokens are cleared only when TokenManager has been initialized;
                            // otherwise this step is skipped and cleanup continues.
                            TokenManager.clearTokens()
                        }
                    }
                    is Resource.Error -> {
                        LogManager.e(TAG, "账户注销失败: ${result.message}")
                        showToast("账户注销失败: ${result.message}")
                        return@launch
                    }
                    is Resource.Loading -> {
                        // 不应该出现Loading状态
                        return@launch
                    }
                }
                
                // 3. 清空本地状态
                _userInfo.value = null
                _serverUserInfo.value = null
                _isLoggedIn.value = false
                _membershipInfo.value = null
                LogManager.d(TAG, "注销完成，本地数据已清除")
                showToast("账户注销成功")
                onSuccess?.invoke()
                
            } catch (e: Exception) {
                LogManager.e(TAG, "账户注销异常", e)
                // An exception after DataStore or token clearing has begun ends here too, with the
                // flows and callback not yet reached.
                showToast("账户注销失败: ${e.message}")
            }
        }
    }
    /**
     * 检查登录状态
     * @return 是否已登录
     */
    fun checkLoginStatus(): Boolean {
        // Returns the cached flow value, which can lag behind the manager until loadUserInfo has
        // run.
        return _isLoggedIn.value
    }

    /**
     * 刷新所有数据
     */
    fun refresh() {
        // Four independent coroutines start in this order. loadMembershipInfo usually runs before
        // the server record arrives and only logs that it is waiting; membership is then set
        // through the success path of loadServerUserInfo. Server info here uses the default of no
        // forced refresh, and there is no cooldown, unlike refreshUserInfo.
        loadUserInfo()
        loadServerUserInfo()
        loadMembershipInfo()
        loadOrderCounts()
    }
}
