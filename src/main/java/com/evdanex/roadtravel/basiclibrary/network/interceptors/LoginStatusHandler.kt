/*
 * Turns the business code 900000 from a network response into a forced logout. It clears stored
 * tokens and user login state on an IO coroutine, then opens the login activity on the main
 * thread. handleLoginStatus only reports whether it recognised the code, while handleLoginRequired
 * guards the work with one flag held in the companion object and shared by every instance.
 * Navigation happens whether or not clearing succeeds, and the flag is released two seconds after
 * clearing ends, or at once through resetNavigationState.
 */
package com.evdanex.roadtravel.basiclibrary.network.interceptors

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.evdanex.roadtravel.basiclibrary.auth.TokenManager
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.navigation.core.NavigationConstants
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 登录状态处理器
 * 处理网络拦截器检测到的未登录状态
 */
class LoginStatusHandler(private val context: Context) {
    
    companion object {
        private const val TAG = "LoginStatusHandler"
        private const val LOGIN_REQUIRED_CODE = 900000
        
        // 防止重复跳转的标志
        private val isNavigatingToLogin = AtomicBoolean(false)
    }
    
    // DataStore仓库，延迟初始化
    private val dataStoreRepository by lazy { DataStoreRepository.getInstance() }
    
    // 主线程Handler
    private val mainHandler = Handler(Looper.getMainLooper())
    
    /**
     * 处理登录状态
     * @param code 业务码
     * @param message 错误消息
     * @return true if handled, false otherwise
     */
    fun handleLoginStatus(code: Int, message: String): Boolean {
        // Returns true for 900000 even when a redirect is already running and this call is
        // skipped, so callers treat the response as handled either way; any other code returns
        // false with no side effects.
        return when (code) {
            LOGIN_REQUIRED_CODE -> {
                LogManager.w(TAG, "检测到需要登录的业务码: $code, 消息: $message")
                handleLoginRequired()
                true
            }
            else -> false
        }
    }
    
    /**
     * 处理需要登录的情况
     */
    private fun handleLoginRequired() {
        // 防止重复跳转
        if (!isNavigatingToLogin.compareAndSet(false, true)) {
            // For example, if three requests fail with 900000 at once, the first flips the flag
            // from false to true and goes on, and the other two fail compareAndSet and return
            // here.
            LogManager.d(TAG, "正在跳转到登录页面，跳过重复操作")
            return
        }
        
        try {
            LogManager.d(TAG, "开始处理登录跳转逻辑")
            
            // 在IO线程执行数据清除操作
            GlobalScope.launch(Dispatchers.IO) {
                // Clearing finishes before the main-thread post, so the login screen opens only
                // after the tokens and stored login state are gone or the clearing attempt has
                // failed.
                try {
                    // 清除认证相关数据
                    clearAuthenticationData()
                    
                    // 在主线程执行页面跳转
                    mainHandler.post {
                        navigateToLoginPage()
                    }
                } catch (e: Exception) {
                    LogManager.e(TAG, "清除认证数据失败", e)
                    // 即使清除数据失败，也要跳转到登录页
                    mainHandler.post {
                        navigateToLoginPage()
                    }
                } finally {
                    // 延迟重置标志
                    mainHandler.postDelayed({
                        // Runs two seconds after clearing ends, on success or failure, so 900000
                        // responses in that window open no second login screen.
                        isNavigatingToLogin.set(false)
                    }, 2000)
                }
            }
        } catch (e: Exception) {
            LogManager.e(TAG, "处理登录跳转异常", e)
            // Reached only if launching the coroutine throws; resetting here stops the flag from
            // staying true and blocking every later redirect.
            isNavigatingToLogin.set(false)
        }
    }
    
    /**
     * 清除认证相关数据
     */
    private suspend fun clearAuthenticationData() {
        try {
            LogManager.d(TAG, "开始清除认证数据")
            
            // 清除TokenManager中的token信息
            if (TokenManager.isInitialized()) {
                TokenManager.clearTokens()
                LogManager.d(TAG, "Token信息已清除")
            }
            
            // 清除DataStore中的用户信息
            dataStoreRepository.logout()
            LogManager.d(TAG, "用户登录状态已清除")
            
        } catch (e: Exception) {
            LogManager.e(TAG, "清除认证数据异常", e)
            // Rethrown so the caller's catch logs the error and still navigates to the login page.
            throw e
        }
    }
    
    /**
     * 跳转到登录页面
     */
    private fun navigateToLoginPage() {
        try {
            LogManager.d(TAG, "开始跳转到登录页面")
            
            val intent = Intent(context, NavigationConstants.ActivityClasses.LOGIN).apply {
                // Android requires NEW_TASK to start an activity from a non-Activity context.
                // CLEAR_TOP finishes any activities above an existing login activity instead of
                // stacking another one on top.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("from", "network_interceptor")
                putExtra("reason", "login_required")
                putExtra("code", LOGIN_REQUIRED_CODE)
            }
            
            context.startActivity(intent)
            
            LogManager.d(TAG, "登录页面跳转成功")
            
        } catch (e: Exception) {
            LogManager.e(TAG, "跳转到登录页面失败", e)
            
            // 跳转失败时尝试通过当前Activity跳转
            tryNavigateFromCurrentActivity()
        }
    }
    
    /**
     * 尝试通过当前Activity跳转到登录页面
     */
    private fun tryNavigateFromCurrentActivity() {
        try {
            val currentActivity = getCurrentActivity()
            if (currentActivity != null) {
                LogManager.d(TAG, "通过当前Activity跳转到登录页面")
                
                // Started from an activity, so unlike the main path no NEW_TASK flag is set.
                val intent = Intent(currentActivity, NavigationConstants.ActivityClasses.LOGIN).apply {
                    putExtra("from", "network_interceptor")
                    putExtra("reason", "login_required")
                    putExtra("code", LOGIN_REQUIRED_CODE)
                }
                
                currentActivity.startActivity(intent)
                LogManager.d(TAG, "通过当前Activity跳转成功")
            } else {
                LogManager.w(TAG, "无法获取当前Activity，跳转失败")
            }
        } catch (e: Exception) {
            LogManager.e(TAG, "通过当前Activity跳转失败", e)
        }
    }
    
    /**
     * 获取当前Activity实例
     * 目前始终返回null
     */
    private fun getCurrentActivity(): Activity? {
        return null
    }
    
    /**
     * 检查是否正在跳转到登录页面
     */
    fun isNavigatingToLogin(): Boolean {
        // Reads the shared flag, so it also reflects a redirect started by another instance.
        return isNavigatingToLogin.get()
    }
    
    /**
     * 重置导航状态
     */
    fun resetNavigationState() {
        isNavigatingToLogin.set(false)
        LogManager.d(TAG, "登录跳转状态已重置")
    }
}
