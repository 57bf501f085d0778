/*
 * Hosts the app's main Compose screen and sends user actions from it to other screens. The
 * activity registers result launchers for city selection and login. It offers each Back press to
 * MainViewModel first. It keeps a prompt pending across the login round trip and across activity
 * recreation. MainScreen holds back all content until the view model's privacy-policy flag is
 * true, then hosts a two-tab NavHost whose current route and the view model's selected tab are
 * kept in step in both directions. Tab changes come either from the bottom bar or from the view
 * model's tabNavigationEvents flow, and both end in the same navigate call, which saves and
 * restores tab state.
 */
package com.evdanex.roadtravel.ui.activities.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.evdanex.roadtravel.R
import com.evdanex.roadtravel.basiclibrary.auth.wechat.WeChatUserManager
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.base.BaseActivity
import com.evdanex.roadtravel.basiclibrary.mvvm.base.EdgeToEdgeScaffold
import com.evdanex.roadtravel.basiclibrary.navigation.core.NavigationConstants
import com.evdanex.roadtravel.basiclibrary.navigation.core.NavigationManager
import com.evdanex.roadtravel.basiclibrary.navigation.core.navigateToAIChat
import com.evdanex.roadtravel.basiclibrary.navigation.core.navigateToCitySelection
import com.evdanex.roadtravel.basiclibrary.navigation.models.NavigationParams
import com.evdanex.roadtravel.basiclibrary.permission.compose.GlobalPermissionOverlay
import com.evdanex.roadtravel.ui.activities.city.models.CityItemData
import com.evdanex.roadtravel.ui.components.background.GradientBackground
import com.evdanex.roadtravel.ui.fragments.home.HomeScreen
import com.evdanex.roadtravel.ui.fragments.profile.ProfileScreen
import com.evdanex.roadtravel.ui.theme.BottomNavTextSelected
import com.evdanex.roadtravel.ui.theme.BottomNavTextUnselected
import com.evdanex.roadtravel.ui.theme.LoginTextGray
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch

/**
 * 自驾助手主Activity
 * 
 * 主要功能：
 * 1. 应用启动入口
 * 2. Compose UI容器
 * 3. ViewModel集成
 * 4. Splash Screen管理
 * 5. 城市选择结果处理
 */
@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    /**
     * Created lazily by the viewModels delegate on first access and retained across configuration
     * changes, unlike the plain fields below; MainScreen receives this same instance.
     */
    private val viewModel: MainViewModel by viewModels()
    
    // 城市选择结果启动器
    private lateinit var citySelectionLauncher: ActivityResultLauncher<Intent>
    
    // 登录结果启动器
    private lateinit var loginLauncher: ActivityResultLauncher<Intent>
    
    // 待发送的提示词状态（用于登录成功后跳转）
    private var pendingPrompt: String? = null
    
    // ============ 返回键处理方法 ============
    
    /**
     * 设置返回键处理器
     */
    private fun setupBackPressedHandler() {
        // The callback is registered with this activity as lifecycle owner, so it is active only
        // while the activity is at least started and is removed on destroy. Because it starts
        // enabled and is added after the default handlers, it sees every Back press first.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // When the ViewModel does not consume Back, this callback is disabled before
                // re-dispatching, so the dispatcher skips it and the default Back handling runs
                // instead of re-entering here. It is enabled again afterwards.
                if (!viewModel.handleBackPressed()) {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })
    }
    
    /**
     * 处理导航事件
     */
    internal fun handleNavigationEvent(event: NavigationEvent) {
        // Any exception from the branches below is caught and turned into a retry toast rather
        // than propagating.
        try {
            // MainScreen sends NavigateToTab straight to the NavController and passes only the
            // other events here, so in that path only ShowExitToast and ExitApp act on the
            // activity.
            when (event) {
                is NavigationEvent.NavigateToTab -> {
                    // Tab切换在MainScreen中处理
                }
                
                NavigationEvent.ShowExitToast -> showToast("再按一次返回键退出应用")
                
                // finish ends this activity only; it does not stop the process.
                NavigationEvent.ExitApp -> finish()
            }
        } catch (e: Exception) {
            // 导航失败时的兜底处理
            showToast("导航操作失败，请重试")
        }
    }
    
    // ============ 生命周期方法 ============
    
    override fun onCreate(savedInstanceState: Bundle?) {
        // 在super.onCreate()之前安装Splash Screen
        installSplashScreen()
        
        // installSplashScreen has to run before super.onCreate. Both launchers are registered
        // during onCreate because registerForActivityResult throws once the activity has reached
        // STARTED. pendingPrompt is restored before any result callback can read it.
        super.onCreate(savedInstanceState)
        
        // 恢复待发送的提示词
        pendingPrompt = savedInstanceState?.getString("pending_prompt")
        
        // 设置城市选择结果处理器
        setupCitySelectionLauncher()
        
        // 设置登录结果处理器
        setupLoginLauncher()
        
        // 配置Edge-to-Edge
        enableEdgeToEdge()
        
        // 设置返回键处理
        setupBackPressedHandler()
        
        // 设置Compose UI
        setupContent {
            // The composable tree shares the activity-scoped view model and calls back into this
            // activity through LocalContext for launcher-based flows.
            MainScreen(viewModel = viewModel)
        }
        
        // 观察事件
        observeEvents(viewModel.uiEvents)
        
    }
    

    
    /**
     * Saves the prompt that is waiting for the login result. If the system destroys this activity
     * while the login screen is open, onCreate restores the prompt, so the login callback can
     * still open the chat with it. A null prompt round-trips as null.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("pending_prompt", pendingPrompt)
    }
    
    // ============ 城市选择功能 ============
    
    /**
     * 设置城市选择结果处理器
     */
    private fun setupCitySelectionLauncher() {
        // The contract starts the city screen for a result. The callback reads each city field
        // from the returned intent's extras and supplies a default when an extra is absent.
        citySelectionLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            when (result.resultCode) {
                // Missing extras fall back to 0, an empty string or 0.0, so a result without an id
                // or a name fails the completeness check and is ignored. Pinyin, province and
                // coordinates are not checked: a valid id and name with no coordinates still
                // updates the view model, with lng 0.0 and lat 0.0.
                Activity.RESULT_OK -> {
                    // 城市选择成功
                    result.data?.let { data ->
                        // 提取城市信息
                        val cityId = data.getIntExtra("selected_city_id", 0)
                        val cityName = data.getStringExtra("selected_city_name") ?: ""
                        val cityPinyin = data.getStringExtra("selected_city_pinyin") ?: ""
                        val cityLng = data.getDoubleExtra("selected_city_lng", 0.0)
                        val cityLat = data.getDoubleExtra("selected_city_lat", 0.0)
                        val cityProvince = data.getStringExtra("selected_city_province") ?: ""
                        
                        // 只有在城市信息完整时才更新ViewModel
                        if (cityId != 0 && cityName.isNotBlank()) {
                            // Example: id 101 with a non-blank name builds CityItemData and passes
                            // it to updateSelectedCity. Id 0 with any name does nothing and writes
                            // no log line.
                            val cityItemData = CityItemData(
                                id = cityId,
                                name = cityName,
                                pinyin = cityPinyin,
                                lng = cityLng,
                                lat = cityLat,
                                province = cityProvince
                            )
                            
                            // 更新ViewModel中的城市信息
                            viewModel.updateSelectedCity(cityItemData)
                            
                            // 记录日志
                            LogManager.d("MainActivity", "城市选择成功：${cityItemData.name}")
                            
                        }
                    }
                }
                // Result codes other than RESULT_OK and RESULT_CANCELED fall through the when with
                // no action and no log.
                Activity.RESULT_CANCELED -> {
                    // 用户取消选择，只记录日志
                    LogManager.d("MainActivity", "用户取消城市选择")
                }
            }
        }
    }
    
    /**
     * 启动城市选择页面
     */
    fun startCitySelection() {
        // Valid only after onCreate has set citySelectionLauncher; an earlier call fails on the
        // unset lateinit field. The result comes back in the callback built by
        // setupCitySelectionLauncher.
        navigateToCitySelection(
            launcher = citySelectionLauncher
        )
    }
    
    // ============ 登录功能 ============
    
    /**
     * 设置登录结果处理器
     */
    private fun setupLoginLauncher() {
        // The callback runs when the login screen returns. It clears pendingPrompt whatever the
        // result, so a prompt is used at most once and a cancelled login discards it.
        loginLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            when (result.resultCode) {
                // RESULT_OK, or a login that still needs a phone binding, opens the chat with the
                // saved prompt. Any other result code just drops the prompt.
                Activity.RESULT_OK, com.evdanex.roadtravel.ui.activities.login.LoginActivity.RESULT_NEED_BIND_PHONE -> {
                    // 登录成功，跳转到AI聊天页面
                    pendingPrompt?.let { prompt ->
                        navigateToAIChatWithPrompt(prompt)
                    }
                }
            }
            // 清空待发送的提示词
            pendingPrompt = null
        }
    }
    
    /**
     * 处理提示词点击事件 - 实现登录判断逻辑
     * 
     * 功能：
     * 1. 检查用户登录状态
     * 2. 已登录：直接跳转到AI聊天页面
     * 3. 未登录：保存提示词并跳转到登录页面
     * 
     * @param prompt 用户选择的提示词内容
     */
    fun handlePromptClick(prompt: String) {
        // The work runs in lifecycleScope, so it is cancelled if the activity is destroyed first.
        // An exception from the login check is logged and shown as a retry toast.
        lifecycleScope.launch {
            try {
                // 检查登录状态
                val isLoggedIn = WeChatUserManager.getInstance().isWeChatLoggedIn()
                
                // If logged in, the prompt goes straight to chat and pendingPrompt is left
                // untouched. If not, the prompt is stored before the login screen starts, because
                // the login result callback reads it when that screen returns.
                if (isLoggedIn) {
                    // 用户已登录，直接跳转到AI聊天页面
                    navigateToAIChatWithPrompt(prompt)
                } else {
                    // 用户未登录，保存提示词并跳转到登录页面
                    pendingPrompt = prompt
                    navigateToLogin()
                }
            } catch (e: Exception) {
                LogManager.e("MainActivity", "处理提示词点击失败", e)
                showToast("操作失败，请重试")
            }
        }
    }
    
    /**
     * 跳转到登录页面
     * 通过loginLauncher启动，支持登录回调
     */
    private fun navigateToLogin() {
        // A failure to build or launch the intent is caught here. pendingPrompt then stays set
        // until the next login result clears it or the next handlePromptClick overwrites it.
        try {
            // 创建登录页面Intent，传递回调参数
            val intent = Intent(this, NavigationConstants.ActivityClasses.LOGIN).apply {
                // The keys and values are plain strings that the login screen has to match
                // exactly.
                putExtra("from", "main_prompt")
                putExtra("action", "login")
                putExtra("returnTo", "ai_chat")
            }
            
            // 使用预先注册的launcher启动登录页面
            loginLauncher.launch(intent)
            
            LogManager.d("MainActivity", "跳转到登录页面")
        } catch (e: Exception) {
            LogManager.e("MainActivity", "跳转到登录页面失败", e)
            showToast("跳转失败，请重试")
        }
    }

    /**
     * 跳转到AI聊天页面并传递提示词和对话ID
     * 
     * @param prompt 用户选择的提示词内容
     */
    private fun navigateToAIChatWithPrompt(prompt: String) {
        // The conversation id is read at call time. A prompt sent after login therefore joins
        // whichever conversation is current then, not the one current when the prompt was tapped.
        try {
            // 获取当前对话ID（如果存在）
            val currentConversationId = viewModel.getCurrentConversationId()
            
            // 构建导航参数
            val navigationParams = NavigationParams.builder()
                .putString("inputPrompt", prompt)
                .putString("conversationId", currentConversationId)
                .build()
            
            // 使用统一的导航助手
            navigateToAIChat(
                params = navigationParams
            )
            
            // The full prompt text goes into the debug log.
            LogManager.d("MainActivity", "跳转到AI聊天页面，提示词: $prompt, conversationId: $currentConversationId")
        } catch (e: Exception) {
            LogManager.e("MainActivity", "跳转到AI聊天页面失败", e)
            showToast("跳转失败，请重试")
        }
    }
}

/**
 * 主界面
 */
@Composable
fun MainScreen(viewModel: MainViewModel) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes afterwards, so these values can lag the view model while the activity is in the
    // background.
    val selectedBottomNavItemState = viewModel.selectedBottomNavItem.collectAsStateWithLifecycle()
    val conversationIdState = viewModel.conversationId.collectAsStateWithLifecycle()
    // rememberNavController keeps one controller across recompositions, so the LaunchedEffect
    // keyed on it starts its collection only once.
    val navController = rememberNavController()
    // Several callbacks below cast this context to MainActivity, which ties MainScreen to being
    // hosted by that activity.
    val context = LocalContext.current

    // 监听导航控制器状态变化
    val navBackStackEntryState = navController.currentBackStackEntryAsState()

    // 隐私政策弹窗状态
    val isPrivacyPolicyAgreedState = viewModel.isPrivacyPolicyAgreed.collectAsStateWithLifecycle()
    val isPrivacyPolicyStateInitializedState = viewModel.isPrivacyPolicyStateInitialized.collectAsStateWithLifecycle()
    // This dialog flag is kept apart from the view model flag so that onAgree can clear it at
    // once, without waiting for the effect below to rerun.
    val showPrivacyDialog = remember { mutableStateOf(false) }
    // 监听隐私政策同意状态
    LaunchedEffect(isPrivacyPolicyAgreedState.value, isPrivacyPolicyStateInitializedState.value) {
        // The effect reruns whenever either flag changes. Only an initialized false shows the
        // dialog and only an initialized true hides it; a null agreement value leaves the dialog
        // flag as it was. Example: initialized false and agreed false shows nothing yet; when
        // initialized turns true, the dialog appears.
        LogManager.d("MainActivity", "隐私政策状态变化: isPrivacyPolicyAgreed = ${isPrivacyPolicyAgreedState.value}, isInitialized = ${isPrivacyPolicyStateInitializedState.value}")
        // 只有当状态已初始化且未同意时才显示弹窗
        if (isPrivacyPolicyStateInitializedState.value) {
            if (isPrivacyPolicyAgreedState.value == false) {
                LogManager.d("MainActivity", "显示隐私政策弹窗")
                showPrivacyDialog.value = true
            } else if (isPrivacyPolicyAgreedState.value == true) {
                LogManager.d("MainActivity", "隐藏隐私政策弹窗")
                showPrivacyDialog.value = false
            }
        } else {
            LogManager.d("MainActivity", "隐私政策状态未初始化，等待...")
        }
    }

    // 监听程序化导航事件
    LaunchedEffect(navController) {
        // Collection lasts as long as MainScreen stays in composition. Tab events drive the
        // NavController directly, and every other event is handed to the activity.
        viewModel.tabNavigationEvents.collect { event ->
            if (event is NavigationEvent.NavigateToTab) {
                handleProgrammaticNavigation(navController, event.tab)
            } else {
                (context as MainActivity).handleNavigationEvent(event)
            }
        }
    }

    // 监听NavController状态变化，同步ViewModel状态
    LaunchedEffect(navBackStackEntryState.value) {
        // Runs whenever the top back-stack entry changes, including after system Back and
        // programmatic navigation. It brings the view model's selected tab in line with the route
        // actually shown, using the selected value read when the effect launches.
        handleNavControllerStateChange(navBackStackEntryState.value, selectedBottomNavItemState.value, viewModel)
    }

    // 设置状态栏为浅色模式
    val view = LocalView.current
    // SideEffect runs after every successful recomposition, so the edge-to-edge window setting and
    // the light status-bar appearance (dark icons) are reapplied each time MainScreen recomposes.
    SideEffect {
        val window = (view.context as MainActivity).window
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, view).apply {
            isAppearanceLightStatusBars = true // 浅色状态栏
        }
    }
    // 如果未同意隐私政策，直接显示空白背景并显示弹窗，不加载其他UI
    if (isPrivacyPolicyAgreedState.value == true) {
        // The NavHost, bottom bar and permission overlay are composed only when the agreement
        // value is exactly true. False or not-yet-loaded states show only the background, so no
        // tab screen is created before the user agrees.
        Box(contentAlignment = Alignment.TopStart) {
            GradientBackground {
                // 主屏幕内容
                EdgeToEdgeScaffold(
                    bottomBar = {
                        // 底部导航栏 - 使用自定义带特殊按钮的导航栏
                        CustomBottomNavigationBar(
                            selectedItem = selectedBottomNavItemState.value,
                            onItemSelected = { item ->
                                // 用户手动选择导航项 - 直接更新状态
                                handleUserTabSelection(item, navController, viewModel)
                            },
                            onAiButtonClick = {
                                // AI按钮点击：携带 conversationId 跳转到AI对话
                                (context as MainActivity).navigateToAIChat(
                                    NavigationParams.builder().putString("conversationId", conversationIdState.value).build()
                                )
                            }
                        )
                    },
                    containerColor = Color.Transparent
                ) { paddingValues ->
                    // 导航主机
                    NavHost(
                        navController = navController,
                        startDestination = BottomNavItem.HOME.route,
                        modifier = Modifier.padding(paddingValues)
                    ) {
                        // Each tab's screen is created by the NavHost from its route. HomeScreen
                        // receives the activity-scoped view model and forwards city and prompt
                        // taps to the activity, which owns the result launchers.
                        composable(BottomNavItem.HOME.route) {
                            HomeScreen(
                                onCityClick = {
                                    (context as MainActivity).startCitySelection()
                                },
                                onPromptClick = { prompt ->
                                    (context as MainActivity).handlePromptClick(prompt)
                                },
                                mainViewModel = viewModel
                            )
                        }
                        composable(BottomNavItem.PROFILE.route) {
                            ProfileScreen()
                        }
                    }
                }
            }
            // 全局权限引导覆盖层 - 使用模块化的权限组件
            GlobalPermissionOverlay()
        }
    } else {
        // 未同意隐私政策，只显示空白背景
        GradientBackground {
            // 空内容
        }
    }

    // 在Compose中显示隐私政策弹窗
    if (showPrivacyDialog.value) {
        // Agreeing updates the view model and hides the dialog at once; the main UI appears when
        // the view model's agreed flag turns true. Declining finishes the activity. The two link
        // callbacks open web pages through NavigationManager without closing the dialog.
        PrivacyPolicyDialog(
            onAgree = {
                LogManager.d("MainActivity", "用户点击同意按钮")
                viewModel.setPrivacyPolicyAgreed(true)
                showPrivacyDialog.value = false
                LogManager.d("MainActivity", "已调用setPrivacyPolicyAgreed(true)并设置showPrivacyDialog = false")
            },
            onDisagree = {
                // 退出应用
                (context as MainActivity).finish()
            },
            onUserAgreementClick = {
                // 跳转到用户协议页面
                NavigationManager.navigateToWebView(
                    context as android.app.Activity,
                    "https://docs.vendor.example/static/service.html",
                    "用户协议"
                )
            },
            onPrivacyPolicyClick = {
                // 跳转到隐私政策页面
                NavigationManager.navigateToWebView(
                    context as android.app.Activity,
                    "https://docs.vendor.example/static/privacy-policy.html",
                    "隐私政策"
                )
            }
        )
    }
}

/**
 * 处理程序化导航事件
 */
internal fun handleProgrammaticNavigation(navController: NavController, targetTab: BottomNavItem) {
    // 检查目标路由是否与当前路由相同，避免不必要的导航
    val currentRoute = navController.currentDestination?.route
    // Comparing routes first means a repeated event for the current tab causes no navigation at
    // all. The view model is not touched here; the back-stack observer in MainScreen syncs it
    // after the route changes.
    val targetRoute = targetTab.route

    LogManager.d("MainActivity", "程序化导航: $currentRoute -> $targetRoute")

    if (currentRoute != targetRoute) {
        try {
            // 只有在目标路由有效时才执行导航
            if (targetRoute == BottomNavItem.HOME.route || targetRoute == BottomNavItem.PROFILE.route) {
                // Popping to the start destination with saveState keeps the back stack to the
                // start destination plus at most one tab. launchSingleTop avoids a second copy of
                // the target, and restoreState brings back the tab's saved state. Example: HOME,
                // then PROFILE, then HOME leaves only HOME on the stack, with PROFILE's state
                // saved for its next visit.
                navController.navigate(targetRoute) {
                    // 设置弹出到起始目的地的状态
                    popUpTo(navController.graph.findStartDestination().id) {
                        saveState = true
                    }
                    // 避免同时存在多个相同的实例
                    launchSingleTop = true
                    // 重新选择相同的项时恢复状态
                    restoreState = true
                }
                LogManager.d("MainActivity", "程序化导航成功: ${targetTab.title}")
            } else {
                LogManager.w("MainActivity", "无效的导航目标: $targetRoute")
            }
        } catch (e: Exception) {
            // 如果导航失败，记录错误并尝试恢复到安全状态
            LogManager.e("MainActivity", "程序化导航失败: ${e.message}", e)
            // If navigation to a tab other than HOME threw, HOME is tried with the same options.
            // If HOME itself was the failing target, nothing more is tried, and a second failure
            // is only logged.
            try {
                // 尝试导航到首页作为安全回退
                if (targetRoute != BottomNavItem.HOME.route) {
                    navController.navigate(BottomNavItem.HOME.route) {
                        popUpTo(navController.graph.findStartDestination().id) {
                            saveState = true
                        }
                        launchSingleTop = true
                        restoreState = true
                    }
                    LogManager.d("MainActivity", "导航失败，已恢复到首页")
                }
            } catch (recoveryException: Exception) {
                LogManager.e("MainActivity", "导航恢复也失败: ${recoveryException.message}", recoveryException)
            }
        }
    } else {
        LogManager.d("MainActivity", "目标路由与当前路由相同，跳过导航")
    }
}

/**
 * 处理NavController状态变化，确保ViewModel状态同步
 */
private fun handleNavControllerStateChange(
    navBackStackEntry: NavBackStackEntry?,
    selectedBottomNavItem: BottomNavItem,
    viewModel: MainViewModel
) {
    // A null entry, destination or route means there is nothing to sync, and the view model is
    // left as it is.
    navBackStackEntry?.destination?.route?.let { currentRoute ->
        val navItem = when (currentRoute) {
            BottomNavItem.HOME.route -> BottomNavItem.HOME
            BottomNavItem.PROFILE.route -> BottomNavItem.PROFILE
            else -> {
                // 处理未知路由的情况
                LogManager.w("MainActivity", "未知的路由: $currentRoute")
                // Unknown routes are logged and leave the view model unchanged.
                null
            }
        }
        // A sync happens only on a real mismatch. After a bar tap nothing happens here, because
        // handleUserTabSelection already set the view model before navigating.
        navItem?.let { item ->
            if (selectedBottomNavItem != item) {
                LogManager.d("MainActivity", "检测到状态不同步 - NavController: ${item.title}, ViewModel: ${selectedBottomNavItem.title}")

                // 验证状态同步的有效性
                if (isValidNavigationStateChange(selectedBottomNavItem, item)) {
                    // 使用同步方法，区分导航触发的状态同步
                    viewModel.syncNavigationState(item)
                    LogManager.d("MainActivity", "ViewModel状态已同步: ${selectedBottomNavItem.title} -> ${item.title}")
                } else {
                    LogManager.w("MainActivity", "状态变化被拒绝: ${selectedBottomNavItem.title} -> ${item.title}")
                }
            }
        }
    }
}

/**
 * 验证导航状态变化的有效性
 * 确保起止导航项都在允许的列表中
 */
private fun isValidNavigationStateChange(from: BottomNavItem, to: BottomNavItem): Boolean {
    // 检查目标导航项是否在允许的列表中
    val allowedItems = setOf(BottomNavItem.HOME, BottomNavItem.PROFILE)
    if (!allowedItems.contains(from) || !allowedItems.contains(to)) {
        return false
    }

    return true
}

/**
 * 处理用户手动导航选择
 */
private fun handleUserTabSelection(item: BottomNavItem, navController: NavController, viewModel: MainViewModel) {
    // The order matters. The view model is updated first so the bar highlight changes at once, and
    // then the NavController follows, so the back-stack observer finds both already in step. If
    // navigating throws, the catch below derives the tab again from the actual route.
    try {
        LogManager.d("MainActivity", "用户选择导航项: ${item.title}")

        // 直接选择新的导航项
        viewModel.selectBottomNavItem(item)

        // 处理页面切换
        val currentRoute = navController.currentDestination?.route
        // Tapping the tab already shown only updates the view model; it does not reload or reset
        // that screen.
        if (currentRoute != item.route) {
            // 使用navigate方法确保正确的导航栈管理
            navController.navigate(item.route) {
                // These are the same pop, single-top and restore options as in
                // handleProgrammaticNavigation, so bar taps and events build identical back
                // stacks.
                popUpTo(navController.graph.findStartDestination().id) {
                    saveState = true
                }
                launchSingleTop = true
                restoreState = true
            }
            LogManager.d("MainActivity", "用户导航成功: $currentRoute -> ${item.route}")
        } else {
            LogManager.d("MainActivity", "用户点击当前页面，无需导航")
        }
    } catch (e: Exception) {
        LogManager.e("MainActivity", "用户导航失败: ${e.message}", e)
        // 导航失败时，恢复到之前的状态
        try {
            // 安全地恢复到当前实际的路由状态
            navController.currentDestination?.route?.let { currentRoute ->
                val currentItem = when (currentRoute) {
                    // Here any other route maps to HOME, whereas handleNavControllerStateChange
                    // leaves the view model unchanged for unknown routes. A null current
                    // destination leaves the view model on the tab it was just set to.
                    BottomNavItem.HOME.route -> BottomNavItem.HOME
                    BottomNavItem.PROFILE.route -> BottomNavItem.PROFILE
                    else -> BottomNavItem.HOME
                }
                viewModel.syncNavigationState(currentItem)
                LogManager.d("MainActivity", "用户导航失败后状态已恢复")
            }
        } catch (recoveryException: Exception) {
            LogManager.e("MainActivity", "状态恢复也失败: ${recoveryException.message}", recoveryException)
        }
    }
}

/**
 * 自定义底部导航栏组件
 * @param selectedItem 当前选中的导航项
 * @param onItemSelected 导航项选中回调
 * @param onAiButtonClick AI按钮点击回调
 */
@Composable
fun CustomBottomNavigationBar(
    selectedItem: BottomNavItem,
    onItemSelected: (BottomNavItem) -> Unit,
    onAiButtonClick: () -> Unit
) {
    // 构建Row容器样式
    Row(
        modifier = Modifier
            .fillMaxWidth().background(Color.White),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        // 首页按钮
        CustomNavItem(
            item = BottomNavItem.HOME,
            selected = selectedItem == BottomNavItem.HOME,
            onClick = { onItemSelected(BottomNavItem.HOME) }
        )

        // 中央特殊按钮，使用向上偏移突出效果
        Box(
            modifier = Modifier.offset(y = (-5).dp)
        ) {
            // The centre button is not a BottomNavItem, so it is never shown as selected and never
            // changes tabs; its click goes straight to onAiButtonClick. The offset on its Box
            // lifts it 5 dp without changing the row's measured height.
            CustomAiNavItem(
                onClick = onAiButtonClick
            )
        }

        // 我的按钮
        CustomNavItem(
            item = BottomNavItem.PROFILE,
            selected = selectedItem == BottomNavItem.PROFILE,
            onClick = { onItemSelected(BottomNavItem.PROFILE) }
        )
    }
}

/**
 * 自定义导航项组件
 * @param item 导航项
 * @param selected 是否选中
 * @param onClick 点击回调
 */
@Composable
fun CustomNavItem(
    item: BottomNavItem,
    selected: Boolean,
    onClick: () -> Unit
) {
    // 获取交互源，用于处理点击效果
    val interactionSource = remember { MutableInteractionSource() }

    // 构建Column容器样式
    Column(
        modifier = Modifier
            .clickable(
                interactionSource = interactionSource, indication = null // 去掉点击波纹效果
            ) { onClick() }
            .padding(
                horizontal = 12.dp, vertical = 5.dp
            ),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // 导航项图标
        Image(
            painter = painterResource(
                id = when (item) {
                    // The when is an expression over BottomNavItem without an else branch, so a
                    // new item will not compile until it is given its selected and unselected
                    // icons.
                    BottomNavItem.HOME -> if (selected) R.drawable.home_selected else R.drawable.home_unselected
                    BottomNavItem.PROFILE -> if (selected) R.drawable.profile_selected else R.drawable.profile_unselected
                }
            ), contentDescription = item.title, modifier = Modifier.size(24.dp)
        )

        // 图标与文字间距
        Spacer(modifier = Modifier.height(4.dp))

        // 导航项标题
        Text(
            text = item.title, color = if (selected) BottomNavTextSelected else BottomNavTextUnselected, fontSize = 12.sp, fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal
        )
    }
}

// 自定义AI按钮组件
@Composable
fun CustomAiNavItem(
    onClick: () -> Unit
) {
    // 获取交互源，用于处理点击效果
    val interactionSource = remember { MutableInteractionSource() }
    // 构建Box容器样式
    Box(
        modifier = Modifier
            .clickable(
                interactionSource = interactionSource,
                indication = null // 去掉点击波纹效果
            ) { onClick() }
            .padding(0.dp),
        contentAlignment = Alignment.Center
    ) {
        // 外层装饰效果
        Box(
            modifier = Modifier
                .size(58.dp).clip(CircleShape).background(Color.White),
            contentAlignment = Alignment.Center
        ) {
            // AI图标
            Image(
                painter = painterResource(
                    id = R.drawable.ai_travel
                ),
                contentDescription = "AI规划",
                modifier = Modifier.size(42.dp)
            )
        }
    }
}

/**
 * 隐私政策弹窗组件
 * 用于首次启动时显示隐私政策协议，用户必须同意后才能使用应用
 */
@Composable
fun PrivacyPolicyDialog(
    onAgree: () -> Unit,
    onDisagree: () -> Unit,
    onUserAgreementClick: () -> Unit,
    onPrivacyPolicyClick: () -> Unit
) {
    val dialogShape = RoundedCornerShape(12.dp)

    // onDismissRequest does nothing, so tapping outside the dialog or pressing Back leaves it
    // open. The user can leave only through the agree or decline button.
    AlertDialog(
        onDismissRequest = { /* 禁止点击外部关闭弹窗 */ },
        confirmButton = {
            Button(
                onClick = onAgree,
                modifier = Modifier.padding(end = 8.dp),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF1890FF),
                    contentColor = Color.White
                )
            ) {
                Text(
                    text = "同意并继续",
                    fontWeight = FontWeight.Medium
                )
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDisagree
            ) {
                Text(
                    text = "不同意",
                    fontWeight = FontWeight.Medium
                )
            }
        },
        title = {
            Text(
                text = "隐私政策",
                fontWeight = FontWeight.Bold,
                color = Color.Black
            )
        },
        text = {

            // 创建带链接的文本
            val annotatedText = remember {
                // remember without keys builds the text once while the dialog stays in
                // composition, so the link listeners call the callbacks captured at that first
                // composition.
                buildAnnotatedString {
                    // 引导文本
                    withStyle(
                        style = SpanStyle(
                            color = LoginTextGray,
                            fontSize = 14.sp
                        )
                    ) {
                        append("请您务必谨慎阅读、充分理解")
                    }
                    // 用户协议链接 - 使用LinkAnnotation实现可点击链接
                    withLink(
                        LinkAnnotation.Clickable(
                            tag = "user_agreement",
                            linkInteractionListener = { onUserAgreementClick() },
                            styles = TextLinkStyles(
                                style = SpanStyle(
                                    color = Color(0xFF1890FF), // 蓝色链接文字
                                    textDecoration = TextDecoration.Underline,
                                    fontSize = 14.sp
                                )
                            )
                        )
                    ) {
                        append("《用户协议》")
                    }

                    // 连接文字
                    withStyle(
                        style = SpanStyle(
                            color = LoginTextGray,
                            fontSize = 14.sp
                        )
                    ) {
                        append("和")
                    }

                    // 隐私政策链接 - 使用LinkAnnotation实现可点击链接
                    withLink(
                        LinkAnnotation.Clickable(
                            tag = "privacy_policy",
                            linkInteractionListener = { onPrivacyPolicyClick() },
                            styles = TextLinkStyles(
                                style = SpanStyle(
                                    color = Color(0xFF1890FF), // 蓝色链接文字
                                    textDecoration = TextDecoration.Underline,
                                    fontSize = 14.sp
                                )
                            )
                        )
                    ) {
                        append("《隐私政策》")
                    }

                    // 协议内容介绍
                    withStyle(
                        style = SpanStyle(
                            color = LoginTextGray,
                            fontSize = 14.sp
                        )
                    ) {
                        // This body text is plain styled text; only the four bracketed titles are
                        // clickable.
                        append("各条款，包括但不限于:为了向您提供服务，我们需要收集您的设备信息、定位信息等个人信息，以及使用语音对话的时候需要使用录音的权限\n\n义伴AI会严格按照法律法规要求，保护您的个人信息安全。为更好的保障您的权益，请在使用本产品前充分阅读")
                    }

                    // 用户协议链接 - 使用LinkAnnotation实现可点击链接
                    withLink(
                        LinkAnnotation.Clickable(
                            tag = "user_agreement",
                            linkInteractionListener = { onUserAgreementClick() },
                            styles = TextLinkStyles(
                                style = SpanStyle(
                                    color = Color(0xFF1890FF), // 蓝色链接文字
                                    textDecoration = TextDecoration.Underline,
                                    fontSize = 14.sp
                                )
                            )
                        )
                    ) {
                        // This second user-agreement link repeats the first one's tag, style and
                        // callback, so either link opens the same page.
                        append("《用户协议》")
                    }

                    // 连接文字
                    withStyle(
                        style = SpanStyle(
                            color = LoginTextGray,
                            fontSize = 14.sp
                        )
                    ) {
                        append("和")
                    }

                    // 隐私政策链接 - 使用LinkAnnotation实现可点击链接
                    withLink(
                        LinkAnnotation.Clickable(
                            tag = "privacy_policy",
                            linkInteractionListener = { onPrivacyPolicyClick() },
                            styles = TextLinkStyles(
                                style = SpanStyle(
                                    color = Color(0xFF1890FF), // 蓝色链接文字
                                    textDecoration = TextDecoration.Underline,
                                    fontSize = 14.sp
                                )
                            )
                        )
                    ) {
                        append("《隐私政策》")
                    }

                    // 结尾文字
                    withStyle(
                        style = SpanStyle(
                            color = LoginTextGray,
                            fontSize = 14.sp
                        )
                    ) {
                        // The closing sentence quotes the confirm button's label, so this string
                        // and the button text have to change together.
                        append("。\n\n如您同意上述协议，请点击\"同意并继续\"并开始使用义伴AI。")
                    }
                }
            }

            Text(text = annotatedText, style = TextStyle(lineHeight = 20.sp)
            )
        },
        shape = dialogShape,
        containerColor = Color.White
    )
}
