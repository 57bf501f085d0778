/*
 * Adds Activity extension functions that pass the receiver as the activity argument to the
 * matching NavigationManager method and forward every other argument unchanged. Each one performs
 * its work inside NavigationManager, including its logging and exception handling.
 */
package com.evdanex.roadtravel.basiclibrary.navigation.core

import android.app.Activity
import android.content.Intent

import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityOptionsCompat

import com.evdanex.roadtravel.basiclibrary.navigation.models.NavigationParams

// ==================== 扩展函数 ====================

/**
 * Activity扩展函数 - 导航到指定Activity
 */
fun Activity.navigateTo(
    targetClass: Class<*>,
    params: NavigationParams = NavigationParams.empty(),
    requestCode: Int = 0,
    launcher: ActivityResultLauncher<Intent>? = null,
    options: ActivityOptionsCompat? = null,
    intentFlags: Int? = null,
) {
    // Because this has static type Activity, the call binds to the Activity overload of
    // navigateToActivity, which serializes params through ParamSerializer. That holds even when
    // the receiver is a BaseActivity at runtime.
    NavigationManager.navigateToActivity(
        this, targetClass, params, requestCode, launcher, options, intentFlags
    )
}

/**
 * Activity扩展函数 - 导航到AI聊天页面
 */
fun Activity.navigateToAIChat(params: NavigationParams = NavigationParams.empty()) {
    NavigationManager.navigateToAIChat(this, params)
}

/**
 * Activity扩展函数 - 导航到AI聊天页面并传递输入文本
 */
fun Activity.navigateToAIChatWithPrompt(
    inputPrompt: String,
    conversationId: String = "",
    params: NavigationParams = NavigationParams.empty()
) {
    NavigationManager.navigateToAIChatWithPrompt(this, inputPrompt, conversationId, params)
}

/**
 * Activity扩展函数 - 导航到主页并清除任务栈
 */
fun Activity.navigateToMainAndClearTask(
    targetClass: Class<*>,
    params: NavigationParams = NavigationParams.empty()
) {
    NavigationManager.navigateToMainAndClearTask(this, targetClass, params)
}

/**
 * Activity扩展函数 - 导航到城市选择页面
 */
fun Activity.navigateToCitySelection(
    params: NavigationParams = NavigationParams.empty(),
    launcher: ActivityResultLauncher<Intent>? = null
) {
    NavigationManager.navigateToCitySelection(this, params, launcher)
}
