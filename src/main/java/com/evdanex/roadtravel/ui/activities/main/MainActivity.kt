package com.evdanex.roadtravel.ui.activities.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import com.evdanex.roadtravel.basiclibrary.auth.wechat.WeChatUserManager
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.base.BaseActivity
import com.evdanex.roadtravel.basiclibrary.navigation.core.NavigationConstants
import com.evdanex.roadtravel.basiclibrary.navigation.core.navigateToAIChat
import com.evdanex.roadtravel.basiclibrary.navigation.core.navigateToCitySelection
import com.evdanex.roadtravel.basiclibrary.navigation.models.NavigationParams
import com.evdanex.roadtravel.ui.activities.city.models.CityItemData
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
class MainActivity : BaseActivity() {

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
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // When the ViewModel does not consume Back, this callback is disabled before
                // re-dispatching, so the dispatcher skips it and the default Back handling runs
                // instead of re-entering here. It stays disabled afterwards.
                if (!viewModel.handleBackPressed()) {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })
    }
    
    /**
     * 观察导航事件
     */
    private fun observeNavigationEvents() {
        // Collection uses lifecycleScope.launch rather than a repeat-on-lifecycle block, so events
        // are handled while stopped too, until the activity is destroyed.
        lifecycleScope.launch {
            viewModel.tabNavigationEvents.collect { event ->
                handleNavigationEvent(event)
            }
        }
    }
    
    /**
     * 处理导航事件
     */
    private fun handleNavigationEvent(event: NavigationEvent) {
        // Any exception from handling an event is shown as a toast instead of propagating and
        // ending the collecting coroutine.
        try {
            when (event) {
                is NavigationEvent.NavigateToTab -> {
                    // Tab切换在MainScreen中处理
                }
                
                NavigationEvent.ShowExitToast -> showToast("再按一次返回键退出应用")
                
                // ExitApp only finishes this activity. Whether it is shown is decided in the
                // ViewModel.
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
        
        super.onCreate(savedInstanceState)
        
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
            MainScreen(viewModel = viewModel)
        }
        
        // 观察事件
        observeEvents(viewModel.uiEvents)
        
        // 观察导航事件
        observeNavigationEvents()
        
    }
    

    
    // ============ 城市选择功能 ============
    
    /**
     * 设置城市选择结果处理器
     */
    private fun setupCitySelectionLauncher() {
        // registerForActivityResult must run before the activity reaches STARTED, which is why
        // onCreate calls this setup.
        citySelectionLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            when (result.resultCode) {
                // Result codes other than RESULT_OK and RESULT_CANCELED fall through with no
                // action.
                Activity.RESULT_OK -> {
                    // 城市选择成功
                    result.data?.let { data ->
                        // 提取城市信息
                        val cityId = data.getIntExtra("selected_city_id", 0)
                        // Missing string extras become "", and missing coordinates below become
                        // 0.0. Only the id and name are checked, so a city can carry empty pinyin
                        // or province or 0.0 coordinates.
                        val cityName = data.getStringExtra("selected_city_name") ?: ""
                        val cityPinyin = data.getStringExtra("selected_city_pinyin") ?: ""
                        val cityLng = data.getDoubleExtra("selected_city_lng", 0.0)
                        val cityLat = data.getDoubleExtra("selected_city_lat", 0.0)
                        val cityProvince = data.getStringExtra("selected_city_province") ?: ""
                        
                        // 只有在城市信息完整时才更新ViewModel
                        if (cityId != 0 && cityName.isNotBlank()) {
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
        navigateToCitySelection(
            launcher = citySelectionLauncher
        )
    }
    
    // ============ 登录功能 ============
    
    /**
     * 设置登录结果处理器
     */
    private fun setupLoginLauncher() {
        // Registered in onCreate for the same reason as citySelectionLauncher. The callback always
        // clears pendingPrompt after it runs.
        loginLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            when (result.resultCode) {
                // Only RESULT_OK with a saved prompt opens the chat. Any other result code just
                // drops the prompt.
                Activity.RESULT_OK -> {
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
        // Runs in lifecycleScope, so the login check and navigation are cancelled if the activity
        // is destroyed first.
        lifecycleScope.launch {
            try {
                // 检查登录状态
                val isLoggedIn = WeChatUserManager.getInstance().isWeChatLoggedIn()
                
                if (isLoggedIn) {
                    // 用户已登录，直接跳转到AI聊天页面
                    navigateToAIChatWithPrompt(prompt)
                } else {
                    // 用户未登录，保存提示词并跳转到登录页面
                    pendingPrompt = prompt
                    // The prompt is stored before launching login so the loginLauncher callback
                    // can use it once login returns.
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
        try {
            // 创建登录页面Intent，传递回调参数
            val intent = Intent(this, NavigationConstants.ActivityClasses.LOGIN).apply {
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
        try {
            // 获取当前对话ID（如果存在）
            val currentConversationId = viewModel.currentConversationId
            
            // 构建导航参数
            val navigationParams = NavigationParams.builder()
                .putString("inputPrompt", prompt)
                .putString("conversationId", currentConversationId)
                .build()
            
            // 使用统一的导航助手
            navigateToAIChat(
                activity = this,
                params = navigationParams
            )
            
            // The full prompt text and conversation id are written to the debug log.
            LogManager.d("MainActivity", "跳转到AI聊天页面，提示词: $prompt, conversationId: $currentConversationId")
        } catch (e: Exception) {
            LogManager.e("MainActivity", "跳转到AI聊天页面失败", e)
            showToast("跳转失败，请重试")
        }
    }
}
