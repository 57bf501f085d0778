package com.evdanex.roadtravel.ui.fragments.home

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import com.evdanex.roadtravel.basiclibrary.auth.wechat.WeChatUserManager
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.base.BaseFragment
import com.evdanex.roadtravel.basiclibrary.navigation.core.NavigationConstants
import com.evdanex.roadtravel.basiclibrary.navigation.core.navigateToAIChat
import com.evdanex.roadtravel.basiclibrary.navigation.models.NavigationParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class HomeFragment : BaseFragment() {
    
    // ViewModel引用，用于获取当前conversationId
    private var homeViewModel: HomeViewModel? = null
    
    // Activity Result API启动器，用于处理登录结果
    private lateinit var loginLauncher: ActivityResultLauncher<Intent>
    
    // 存储需要在登录后跳转的prompt
    private var pendingPrompt: String? = null
    
    /**
     * Registration happens here because AndroidX only allows registerForActivityResult before the
     * fragment reaches STARTED; registering later throws IllegalStateException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The result callback clears pendingPrompt on every outcome, so a cancelled or failed
        // login drops the prompt instead of replaying it on a later login.
        super.onCreate(savedInstanceState)
        
        // 注册Activity Result回调，处理登录结果
        loginLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // 登录成功，执行待处理的跳转
                pendingPrompt?.let { prompt ->
                    navigateToAIChatWithPrompt(prompt)
                }
            }
            // 清空待处理的prompt
            pendingPrompt = null
        }
    }
    
    /**
     * homeViewModel stays null until HomeScreen reports its view model, so early navigation sends
     * an empty conversationId.
     */
    override fun setupContent(): @Composable () -> Unit = {
        HomeScreen(
            onPromptClick = { prompt ->
                handlePromptClick(prompt)
            },
            onViewModelCreated = { viewModel ->
                homeViewModel = viewModel
            }
        )
    }
    
    /**
     * 处理提示词点击事件
     * 检查登录状态，未登录时保存prompt并跳转到登录页面，登录成功后回来继续跳转
     */
    private fun handlePromptClick(prompt: String) {
        // Runs on the main thread, the same thread the login result callback uses, so
        // pendingPrompt is read and written on one thread.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val weChatUserManager = WeChatUserManager.getInstance()
                val isLoggedIn = weChatUserManager.isWeChatLoggedIn()
                
                if (isLoggedIn) {
                    navigateToAIChatWithPrompt(prompt)
                } else {
                    // Must be stored before the login screen opens so the result callback can find
                    // it; only one prompt is kept, and a newer click overwrites an older one.
                    pendingPrompt = prompt
                    navigateToLogin()
                }
            } catch (e: Exception) {
                LogManager.e("HomeFragment", "处理提示词点击失败", e)
                showToast("操作失败，请重试")
            }
        }
    }
    
    /**
     * 跳转到登录页面 - 使用Activity Result API
     */
    private fun navigateToLogin() {
        try {
            val intent = Intent(requireActivity(), NavigationConstants.ActivityClasses.LOGIN).apply {
                putExtra("from", "home_prompt")
                putExtra("action", "login")
                putExtra("returnTo", "ai_chat")
            }
            
            // 使用Activity Result API启动登录页面
            loginLauncher.launch(intent)
            
            LogManager.d("HomeFragment", "跳转到登录页面")
        } catch (e: Exception) {
            LogManager.e("HomeFragment", "跳转到登录页面失败", e)
            showToast("跳转失败，请重试")
        }
    }
    
    /**
     * 跳转到AI聊天页面并传递prompt和conversationId
     */
    private fun navigateToAIChatWithPrompt(prompt: String) {
        try {
            // requireActivity throws if the fragment is detached; the catch below turns that into
            // a toast.
            val activity = requireActivity()
            
            // 获取当前的conversationId
            val currentConversationId = homeViewModel?.getCurrentConversationId() ?: ""
            
            // 构建导航参数
            val params = NavigationParams.builder()
                .putString("inputPrompt", prompt)
                .putString("conversationId", currentConversationId)
                .build()
            
            // 跳转到AI聊天页面
            navigateToAIChat(activity, params)
            
            LogManager.d("HomeFragment", "跳转到AI聊天页面，提示词: $prompt, conversationId: $currentConversationId")
        } catch (e: Exception) {
            LogManager.e("HomeFragment", "跳转到AI聊天页面失败", e)
            showToast("跳转失败，请重试")
        }
    }
    
}
