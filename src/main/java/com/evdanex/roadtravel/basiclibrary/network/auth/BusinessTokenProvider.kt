/*
 * Turns an authentication failure into a fixed sequence of clearing user data, notifying the
 * failure and navigating to login, and each step writes a debug log under the "Network" tag.
 */
package com.evdanex.roadtravel.basiclibrary.network.auth

import com.evdanex.roadtravel.basiclibrary.logger.LogManager

/**
 * 业务层Token提供者
 * 
 * 负责处理认证失败时的业务流程：清除用户数据、发送通知、跳转到登录页面
 * 
 * @param apiService 网络API服务（当前未使用）
 */
class BusinessTokenProvider(
    private val apiService: Any? = null
) : DefaultTokenProvider() {

    /**
     * This does not call super, so this warning replaces the base class warning, and the three
     * steps then run in this order.
     */
    override fun onAuthFailure() {
        LogManager.tag("Network").w("BusinessTokenProvider: 认证失败，执行清理操作")
        
        // 1. 清除用户数据
        clearUserData()
        
        // 2. 通知用户
        notifyAuthFailure()
        
        // 3. 跳转到登录页面
        navigateToLogin()
    }

    /**
     * 清除用户数据（当前仅记录日志）
     */
    private fun clearUserData() {
        LogManager.tag("Network").d("BusinessTokenProvider: 清除用户数据")
    }

    /**
     * 通知用户认证失败（当前仅记录日志）
     */
    private fun notifyAuthFailure() {
        LogManager.tag("Network").d("BusinessTokenProvider: 发送认证失败通知")
    }

    /**
     * 跳转到登录页面（当前仅记录日志）
     */
    private fun navigateToLogin() {
        LogManager.tag("Network").d("BusinessTokenProvider: 跳转到登录页面")
    }
}
