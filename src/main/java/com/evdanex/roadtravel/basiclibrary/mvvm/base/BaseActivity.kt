/*
 * Base for the app's Compose activities: it sets up edge-to-edge display, hands the shared
 * permission manager to each activity as it is created and checks it again on every resume, and
 * logs each lifecycle step. While the activity is at least STARTED, it collects the global app
 * event bus and ViewModel event flows and sends each event to open handlers that subclasses
 * override. Bind-phone requests from either source set two pieces of Compose state. setupContent
 * reads that state and shows the bind-phone bottom sheet over the screen. Submitting the sheet or
 * asking for a code calls the network API, and in LoginActivity a successful bind or a dismiss
 * finishes the page with RESULT_OK.
 */
package com.evdanex.roadtravel.basiclibrary.mvvm.base

import android.app.ActivityManager
import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.network.NetworkManager
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionManager
import com.evdanex.roadtravel.common.events.AppEvent
import com.evdanex.roadtravel.common.events.AppEventBus
import com.evdanex.roadtravel.ui.activities.login.LoginActivity
import com.evdanex.roadtravel.ui.components.bindphone.BindPhoneBottomSheet
import com.evdanex.roadtravel.ui.theme.RoadTravelTheme
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch

/**
 * 基础Activity
 * 提供MVVM架构的基础支持，包括边缘到边缘显示适配
 */
@AndroidEntryPoint
abstract class BaseActivity : Hilt_BaseActivity() {
    
    /**
     * Log tag used as the first format argument or tag in every log call of this class.
     */
    companion object {
        private const val TAG = "BaseActivity"
    }
    
    // 绑定手机号弹窗相关状态 - 改为internal供子类访问
    internal var showBindPhoneDialog by mutableStateOf(false)
    /**
     * This field and showBindPhoneDialog above are Compose snapshot state, so setting them from
     * coroutines or callbacks recomposes the content built in setupContent. Every path that closes
     * the sheet sets the flag to false and clears this reason to an empty string.
     */
    internal var bindPhoneReason by mutableStateOf("")
    
    /**
     * Edge-to-edge is enabled before any subclass calls setContent. initializeActivity runs next
     * and gives the permission manager this activity. observeAppEvents only starts a collector,
     * which receives nothing until the lifecycle reaches STARTED.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogManager.d("[%s] Activity创建: %s", TAG, this::class.simpleName)
        // 启用边到边显示
        enableEdgeToEdge()
        // 初始化基础功能
        initializeActivity()
        // 监听全局事件
        observeAppEvents()
        
    }
    
    override fun onStart() {
        super.onStart()
        LogManager.d("[%s] Activity启动: %s", TAG, this::class.simpleName)
    }
    
    /**
     * Resume runs two permission steps in order: first any pending request is checked, then the
     * host is verified. Each step catches its own exceptions, so a permission failure is logged
     * and never breaks onResume.
     */
    override fun onResume() {
        super.onResume()
        LogManager.d("[%s] Activity恢复: %s", TAG, this::class.simpleName)
        
        // 检查权限管理器待处理请求状态
        try {
            // The singleton is fetched again on each resume instead of being cached, so a stale
            // activity reference is never kept in a field here.
            val permissionManager = PermissionManager.getInstance(this)
            LogManager.d(TAG, "检查权限管理器待处理请求状态")
            permissionManager.checkPendingRequestOnResume()
        } catch (e: Exception) {
            LogManager.e(TAG, "检查权限管理器状态失败", e)
        }
        
        // 检查当前Activity是否为权限管理器的宿主，如果不是则重新初始化
        checkAndReinitializePermissionManager()
    }
    
    override fun onPause() {
        super.onPause()
        LogManager.d("[%s] Activity暂停: %s", TAG, this::class.simpleName)
    }
    
    override fun onStop() {
        super.onStop()
        LogManager.d("[%s] Activity停止: %s", TAG, this::class.simpleName)
    }
    
    override fun onDestroy() {
        super.onDestroy()
        LogManager.d("[%s] Activity销毁: %s", TAG, this::class.simpleName)
    }
    
    /**
     * 初始化Activity，由子类重写
     */
    protected open fun initializeActivity() {
        // 默认实现，子类可重写
        // 初始化权限管理器
        initializePermissionManager()
    }
    
    /**
     * 初始化权限管理器并将当前Activity设置为其宿主
     */
    private fun initializePermissionManager() {
        // Runs only through the default initializeActivity, so a subclass that overrides it
        // without calling super never registers itself here until the resume check below
        // reinitializes it. After initialize, isInitialized is read back only to log the result.
        // An exception is logged and swallowed.
        try {
            LogManager.d(TAG, "开始初始化权限管理器: ${this::class.simpleName}")
            
            val permissionManager = PermissionManager.getInstance(this)
            permissionManager.initialize(this)
            
            // 验证初始化是否成功
            if (permissionManager.isInitialized()) {
                LogManager.d(TAG, "权限管理器初始化成功: ${this::class.simpleName}")
            } else {
                LogManager.e(TAG, "权限管理器初始化验证失败: ${this::class.simpleName}")
            }
            
        } catch (e: Exception) {
            LogManager.e(TAG, "权限管理器初始化失败: ${this::class.simpleName}", e)
        }
    }
    
    /**
     * 检查当前Activity是否为权限管理器的宿主，如果不是则重新初始化
     */
    private fun checkAndReinitializePermissionManager() {
        // This is a no-op when the manager is initialized and isCurrentActivity(this) is true. In
        // every other case reinitializeForResumedActivity(this) runs. For example, if another
        // BaseActivity was created on top and is then closed, this one resumes, and
        // isCurrentActivity can return false.
        try {
            val permissionManager = PermissionManager.getInstance(this)
            
            // 检查权限管理器状态
            if (permissionManager.isInitialized() && permissionManager.isCurrentActivity(this)) {
                LogManager.d(TAG, "权限管理器状态正常，无需重新初始化: ${this::class.simpleName}")
                return
            }
            
            // 需要重新初始化的情况：
            // 1. 权限管理器未初始化
            // 2. 宿主Activity不匹配（新的Activity恢复）
            LogManager.w(TAG, "检测到权限管理器状态异常，尝试重新初始化: ${this::class.simpleName}")
            // The two state checks are called a second time only to put their values into the log.
            LogManager.d(TAG, "当前状态 - initialized: ${permissionManager.isInitialized()}, isCurrentActivity: ${permissionManager.isCurrentActivity(this)}")
            
            permissionManager.reinitializeForResumedActivity(this)
            LogManager.d(TAG, "权限管理器重新初始化完成: ${this::class.simpleName}")
            
        } catch (e: Exception) {
            LogManager.e(TAG, "检查权限管理器状态失败: ${this::class.simpleName}", e)
        }
    }
    
    /**
     * 设置内容，支持边到边显示
     */
    protected fun setupContent(
        enableEdgeToEdgeAdaptation: Boolean = true,
        enableNavigationBarPadding: Boolean = false,
        content: @Composable () -> Unit
    ) {
        // The bind-phone sheet is emitted after the screen content inside the same theme, so it
        // draws above the content. It appears whenever showBindPhoneDialog is true, but only in
        // activities that build their UI through this method.
        setContent {
            RoadTravelTheme {
                if (enableEdgeToEdgeAdaptation) {
                    EdgeToEdgeContent(
                        enableNavigationBarPadding = enableNavigationBarPadding,
                        content = content
                    )
                } else {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = Color.Transparent
                    ) {
                        content()
                    }
                }
                
                // 绑定手机号底部弹窗
                if (showBindPhoneDialog) {
                    // Every callback of the sheet goes to an open handler below, so subclasses
                    // change behaviour by overriding those handlers, not by editing this block.
                    BindPhoneBottomSheet(
                        onDismiss = {
                            showBindPhoneDialog = false
                            bindPhoneReason = ""
                            // 如果当前页面是LoginActivity，关闭绑定手机弹窗后也要关闭登录页
                            if (this@BaseActivity is LoginActivity) {
                                LogManager.d(TAG, "在LoginActivity中关闭绑定手机弹窗，同时关闭登录页")
                                // The result is set before finish so the caller that opened the
                                // login page receives RESULT_OK even when the user only dismissed
                                // the sheet.
                                setResult(RESULT_OK)
                                finish()
                            }
                        },
                        onBindSubmit = { phone, code ->
                            // 处理绑定成功逻辑
                            handleBindPhone(phone, code)
                        },
                        onSendSmsCode = { phone, onResult ->
                            // 发送验证码逻辑
                            handleSendBindPhoneSmsCode(phone, onResult)
                        },
                        onUserAgreementClick = {
                            // 用户协议点击
                            handleUserAgreementClick()
                        },
                        onPrivacyPolicyClick = {
                            // 隐私政策点击
                            handlePrivacyPolicyClick()
                        }
                    )
                }
            }
        }
    }
    
    /**
     * 边到边显示内容包装器
     */
    @Composable
    private fun EdgeToEdgeContent(
        enableNavigationBarPadding: Boolean = false,
        content: @Composable () -> Unit
    ) {
        // The inner call passes includeStatusBars and includeNavigationBars, which this function
        // does not declare, so it resolves to a different EdgeToEdgeContent overload. Here status
        // bars are never inset, and navigation bar insets follow enableNavigationBarPadding.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color.Transparent
        ) {
            EdgeToEdgeContent(
                includeStatusBars = false,
                includeNavigationBars = enableNavigationBarPadding,
                content = content
            )
        }
    }
    
    /**
     * 监听全局事件
     */
    private fun observeAppEvents() {
        // repeatOnLifecycle cancels collection when the activity stops and starts it again on the
        // next start. Every started BaseActivity collects the same bus at once, which is why
        // bind-phone events are filtered by isTopLevelActivity.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                AppEventBus.events.collect { event ->
                    when (event) {
                        is AppEvent.ShowBindPhoneDialog -> {
                            // 检查当前页面是否为顶层页面
                            if (isTopLevelActivity()) {
                                // Subclasses get the event through handleAppEvent first. After
                                // that, the default sheet is shown unless the source is exactly
                                // "ChatWebSocket"; for that source, showing anything is left
                                // entirely to the subclass.
                                LogManager.d(TAG, "当前页面为顶层页面，处理绑定手机号事件: ${event.reason}, 来源: ${event.source}")
                                
                                // 首先让子类处理此事件
                                handleAppEvent(event)
                                
                                // 来自ChatWebSocket的事件由子类处理，BaseActivity不处理
                                if (event.source != "ChatWebSocket") {
                                    // 使用默认逻辑
                                    LogManager.d(TAG, "使用默认绑定手机弹窗逻辑")
                                    bindPhoneReason = event.reason
                                    showBindPhoneDialog = true
                                } else {
                                    LogManager.d(TAG, "来自ChatWebSocket的绑定手机弹窗事件已由子类处理")
                                }
                            } else {
                                // When the activity is not on top, the event is dropped for this
                                // activity, and neither handleAppEvent nor the sheet runs.
                                LogManager.d(TAG, "当前页面非顶层页面，忽略绑定手机号事件: ${event.reason}, 来源: ${event.source}")
                            }
                        }
                        else -> {
                            // 处理其他AppEvent
                            handleAppEvent(event)
                        }
                    }
                }
            }
        }
    }
    
    /**
     * 处理AppEvent，由子类重写
     */
    protected open fun handleAppEvent(event: AppEvent) {
        // By default this only logs the event's class name. Events other than ShowBindPhoneDialog
        // reach this method for every started activity, with no top-level check.
        LogManager.d("[%s] 收到AppEvent: %s", TAG, event::class.simpleName)
    }
    
    /**
     * 检查当前Activity是否为顶层页面
     * @return 如果当前页面是顶层页面返回true，否则返回false
     */
    internal fun isTopLevelActivity(): Boolean {
        return try {
            // getRunningTasks(1) asks only for the front task. On recent Android versions it
            // returns only the caller's own tasks, which is enough to compare against this
            // activity.
            val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
            val runningTasks = activityManager.getRunningTasks(1)
            
            if (runningTasks.isNotEmpty()) {
                val topActivity = runningTasks[0].topActivity
                val currentComponentName = this.componentName
                // ComponentName equality compares package and class only. Two stacked instances of
                // the same activity class would therefore both count as top level.
                val isTopLevel = topActivity == currentComponentName
                
                LogManager.d(TAG, "顶层页面检查: 当前页面=${currentComponentName?.className}, 顶层页面=${topActivity?.className}, 是否为顶层=$isTopLevel")
                isTopLevel
            } else {
                // 如果无法获取运行任务，使用生命周期状态检查作为备选方案
                val lifecycleState = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
                // When the task list is empty, top level means the lifecycle is at least RESUMED.
                // An activity that is only started or paused counts as not on top.
                LogManager.d(TAG, "顶层页面检查: 无法获取运行任务，使用生命周期状态检查，是否已恢复=$lifecycleState")
                lifecycleState
            }
        } catch (e: Exception) {
            // On any exception the method answers true, so the event is handled rather than lost.
            LogManager.e(TAG, "检查顶层页面时发生异常", e)
            // 发生异常时，默认视为顶层页面
            true
        }
    }
    
    /**
     * 观察事件流
     */
    protected fun observeEvents(
        uiEvents: kotlinx.coroutines.flow.SharedFlow<com.evdanex.roadtravel.basiclibrary.mvvm.state.Event<com.evdanex.roadtravel.basiclibrary.mvvm.state.UiEvent>>? = null,
        navigationEvents: kotlinx.coroutines.flow.SharedFlow<com.evdanex.roadtravel.basiclibrary.mvvm.state.Event<com.evdanex.roadtravel.basiclibrary.mvvm.state.NavigationEvent>>? = null,
        customEvents: kotlinx.coroutines.flow.SharedFlow<com.evdanex.roadtravel.basiclibrary.mvvm.state.Event<Any>>? = null
    ) {
        // UI事件
        uiEvents?.let { events ->
            lifecycleScope.launch {
                // All three collectors follow the same pattern: each launches only when its flow
                // is non-null, runs only while STARTED, and dispatches only non-null contents from
                // getContentIfNotHandled.
                repeatOnLifecycle(Lifecycle.State.STARTED) {
                    events.collect { event ->
                        event.getContentIfNotHandled()?.let { uiEvent ->
                            handleUiEvent(uiEvent)
                        }
                    }
                }
            }
        }
        
        // 导航事件
        navigationEvents?.let { events ->
            lifecycleScope.launch {
                repeatOnLifecycle(Lifecycle.State.STARTED) {
                    events.collect { event ->
                        event.getContentIfNotHandled()?.let { navigationEvent ->
                            handleNavigationEvent(navigationEvent)
                        }
                    }
                }
            }
        }
        
        // 自定义事件
        customEvents?.let { events ->
            lifecycleScope.launch {
                repeatOnLifecycle(Lifecycle.State.STARTED) {
                    events.collect { event ->
                        event.getContentIfNotHandled()?.let { customEvent ->
                            handleCustomEvent(customEvent)
                        }
                    }
                }
            }
        }
    }
    
    /**
     * 处理UI事件
     */
    open fun handleUiEvent(event: com.evdanex.roadtravel.basiclibrary.mvvm.state.UiEvent) {
        // By default, Snackbar and Dialog events fall back to a Toast, the keyboard events do
        // nothing, and ShowBindPhoneDialog goes to the same state setter that the global bus uses,
        // without the top-level check.
        when (event) {
            is com.evdanex.roadtravel.basiclibrary.mvvm.state.UiEvent.ShowToast -> {
                // 默认实现：使用Toast显示消息
                showToast(event.message)
            }
            is com.evdanex.roadtravel.basiclibrary.mvvm.state.UiEvent.ShowSnackbar -> {
                // 默认实现：显示Snackbar消息
                showSnackbar(event.message, event.actionLabel)
            }
            is com.evdanex.roadtravel.basiclibrary.mvvm.state.UiEvent.ShowDialog -> {
                // 默认实现：显示对话框
                showDialog(event.title, event.message)
            }
            is com.evdanex.roadtravel.basiclibrary.mvvm.state.UiEvent.HideKeyboard -> {
                // 默认实现：隐藏键盘
                hideKeyboard()
            }
            is com.evdanex.roadtravel.basiclibrary.mvvm.state.UiEvent.ShowKeyboard -> {
                // 默认实现：显示键盘
                showKeyboard()
            }
            is com.evdanex.roadtravel.basiclibrary.mvvm.state.UiEvent.ShowBindPhoneDialog -> {
                // 默认实现：显示绑定手机弹窗
                showBindPhoneDialog(event.reason)
            }
        }
    }
    
    /**
     * 处理导航事件
     */
    open fun handleNavigationEvent(event: com.evdanex.roadtravel.basiclibrary.mvvm.state.NavigationEvent) {
        // Back goes through onBackPressedDispatcher, so any registered back callbacks run before
        // the default handling. ToRoute and ToActivity only log unless they are overridden.
        when (event) {
            is com.evdanex.roadtravel.basiclibrary.mvvm.state.NavigationEvent.Back -> {
                // 默认实现：返回上一页
                onBackPressedDispatcher.onBackPressed()
            }
            is com.evdanex.roadtravel.basiclibrary.mvvm.state.NavigationEvent.ToRoute -> {
                // 默认实现：导航到指定路由
                navigateToRoute(event.route)
            }
            is com.evdanex.roadtravel.basiclibrary.mvvm.state.NavigationEvent.ToActivity -> {
                // 默认实现：导航到指定Activity
                navigateToActivity(event.className, event.params)
            }
        }
    }
    
    /**
     * 处理自定义事件
     */
    open fun handleCustomEvent(event: Any) {
        // 默认实现，子类可重写
        LogManager.d("[%s] 收到自定义事件: %s", TAG, event::class.simpleName)
    }
    
    /**
     * 显示Toast消息
     */
    protected open fun showToast(message: String) {
        // Every default message path above, including Snackbar and Dialog, ends here as a short
        // Toast.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
    
    /**
     * 显示Snackbar消息
     */
    protected open fun showSnackbar(message: String, actionLabel: String? = null) {
        // 默认使用Toast，子类可重写此方法来使用Snackbar
        showToast(message)
    }
    
    /**
     * 显示对话框
     */
    protected open fun showDialog(title: String, message: String) {
        // 默认使用Toast，子类可重写此方法来使用AlertDialog
        showToast("$title: $message")
    }
    
    /**
     * 显示绑定手机弹窗
     */
    protected open fun showBindPhoneDialog(reason: String = "") {
        // This sets the reason first and the flag second. Both writes take effect in the next
        // recomposition.
        LogManager.d("[%s] 显示绑定手机弹窗: %s", TAG, reason)
        bindPhoneReason = reason
        showBindPhoneDialog = true
    }
    
    /**
     * 处理绑定手机号逻辑
     */
    protected open fun handleBindPhone(phone: String, code: String) {
        // The sheet is closed before the request starts, so on failure the user sees a Toast and
        // must open the sheet again. The request runs in lifecycleScope, so the work stops if the
        // activity is destroyed first.
        LogManager.d("[%s] 处理绑定手机: %s", TAG, phone)
        
        // 关闭绑定弹窗
        showBindPhoneDialog = false
        bindPhoneReason = ""
        
        // 实现绑定手机号逻辑
        lifecycleScope.launch {
            try {
                // 调用绑定手机API
                val apiService = NetworkManager.getApiService(this@BaseActivity)
                
                // 获取微信用户信息
                val dataStoreRepository = DataStoreRepository.getInstance()
                // When no stored user info exists, openId, nickname and avatar are each sent as
                // empty strings, so the bind call still goes out with the phone number and code.
                val wxUserInfo = dataStoreRepository.getWeChatUserInfo()
                val wxOpenId = wxUserInfo?.openId ?: ""
                val wxNickName = wxUserInfo?.nickname ?: ""
                val wxAvatar = wxUserInfo?.avatar ?: ""
                
                val response = apiService.bindPhone(
                    phone = phone,
                    phoneCode = code,
                    openId = wxOpenId,
                    nickname = wxNickName,
                    avatar = wxAvatar
                )
                
                // Only code 0 counts as success. Any other code shows the server message, and a
                // thrown exception shows its message instead; a null message prints as the text
                // null.
                if (response.code == 0) {
                    // 绑定成功
                    showToast("手机绑定成功")
                    // onBindPhoneSuccess runs after the success Toast and before the LoginActivity
                    // check. An override therefore runs before the login page finishes.
                    onBindPhoneSuccess(phone, response)
                    
                    // 绑定成功后，如果当前页面是LoginActivity，关闭登录页
                    if (this@BaseActivity is com.evdanex.roadtravel.ui.activities.login.LoginActivity) {
                        LogManager.d(TAG, "在LoginActivity中绑定手机成功，关闭登录页")
                        setResult(RESULT_OK)
                        finish()
                    }
                } else {
                    // 绑定失败
                    showToast("绑定失败：${response.message}")
                }
            } catch (e: Exception) {
                LogManager.e("BaseActivity", "绑定手机异常", e)
                showToast("绑定失败：${e.message}")
            }
        }
    }
    
    /**
     * 处理发送绑定手机验证码逻辑
     */
    protected open fun handleSendBindPhoneSmsCode(phone: String, onResult: (Boolean) -> Unit = {}) {
        // onResult is called exactly once on each path: true when the response code is 0, and
        // false for any other code or a caught exception. The sheet can use it to start or reset
        // its countdown.
        LogManager.d("[%s] 发送绑定手机验证码: %s", TAG, phone)
        
        // 实现发送验证码逻辑
        lifecycleScope.launch {
            try {
                val apiService = NetworkManager.getApiService(this@BaseActivity)
                
                // 类型 4：绑定手机号
                val response = apiService.sendPhoneCode(phone, 4)
                
                if (response.code == 0) {
                    showToast("验证码发送成功")
                    onResult(true)
                } else {
                    showToast("发送失败：${response.message}")
                    onResult(false)
                }
            } catch (e: Exception) {
                LogManager.e("BaseActivity", "发送验证码异常", e)
                showToast("发送失败：${e.message}")
                onResult(false)
            }
        }
    }
    
    /**
     * 处理绑定手机成功后的逻辑
     * 
     * @param phone 手机号
     * @param result 绑定手机API的响应
     */
    protected open fun onBindPhoneSuccess(phone: String, result: com.evdanex.roadtravel.basiclibrary.network.models.ApiResponse<com.evdanex.roadtravel.common.models.SendPhoneCodeResponseData>) {
        // Default does nothing but log. Called only after a code-0 bind response, with the phone
        // that was submitted.
        LogManager.d("[%s] 绑定手机成功: %s", TAG, phone)
        
        // 子类可以重写此方法来处理绑定成功后的逻辑
        // 例如：更新用户信息、跳转到首页等
    }
    
    /**
     * 处理用户协议点击
     */
    protected open fun handleUserAgreementClick() {
        // Opens a fixed service-terms page in the in-app web view through NavigationManager. The
        // privacy handler below does the same with its own page and title.
        LogManager.d("[%s] 用户协议点击", TAG)
        // 默认实现：在WebView中打开用户协议
        com.evdanex.roadtravel.basiclibrary.navigation.core.NavigationManager.navigateToWebView(
            activity = this,
            url = "https://www.app.example/static/service.html",
            title = "用户协议"
        )
    }
    
    /**
     * 处理隐私政策点击
     */
    protected open fun handlePrivacyPolicyClick() {
        // Override to change the page or how the privacy policy is shown.
        LogManager.d("[%s] 隐私政策点击", TAG)
        // 默认实现：在WebView中打开隐私政策
        com.evdanex.roadtravel.basiclibrary.navigation.core.NavigationManager.navigateToWebView(
            activity = this,
            url = "https://www.app.example/static/privacy-policy.html",
            title = "隐私政策"
        )
    }
    
    /**
     * 导航到指定路由
     */
    protected open fun navigateToRoute(route: String) {
        // 默认实现，子类可重写
        // 这里可以集成导航框架
        LogManager.d("[%s] 导航到路由: %s", TAG, route)
    }
    
    /**
     * 导航到指定Activity
     */
    protected open fun navigateToActivity(className: String, params: Map<String, Any?> = emptyMap()) {
        // 默认实现，子类可重写
        LogManager.d("[%s] 导航到Activity: %s, 参数: %s", TAG, className, params)
    }
    
    /**
     * 隐藏键盘
     */
    protected open fun hideKeyboard() {
        // 默认实现，子类可重写
    }
    
    /**
     * 显示键盘
     */
    protected open fun showKeyboard() {
        // 默认实现，子类可重写
    }
    
    
    /**
     * 获取Activity名称
     */
    protected fun getActivityName(): String {
        // simpleName is null for anonymous classes, so those report the fallback name.
        return this::class.simpleName ?: "UnknownActivity"
    }
    
    /**
     * 检查Activity是否活跃
     */
    protected fun isActivityActive(): Boolean {
        // Returns false once finish() has been called or the activity has been destroyed. Check it
        // before touching UI from a late callback.
        return !isFinishing && !isDestroyed
    }
}
