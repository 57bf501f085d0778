/*
 * Centralizes in-app screen navigation. Each method builds an explicit Intent for a target
 * Activity, tags it with the caller's simple class name under "from", copies NavigationParams into
 * extras, and then launches it in one of four ways: through a result launcher, with a request
 * code, with animation options, or with a plain start. The AI chat, prompt and clear-task routes
 * only prepare params, options or flags, then delegate to the Activity overload of
 * navigateToActivity. Most methods wrap their work in try/catch and only log failures through
 * LogManager, so callers receive no error signal. finishWithResult is the return path: it packs
 * params into a result Intent before finishing the screen.
 */
package com.evdanex.roadtravel.basiclibrary.navigation.core

import android.app.Activity
import android.content.Intent

import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityOptionsCompat

import com.evdanex.roadtravel.R
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.base.BaseActivity
import com.evdanex.roadtravel.basiclibrary.navigation.WebViewActivity
import com.evdanex.roadtravel.basiclibrary.navigation.models.NavigationParams
import com.evdanex.roadtravel.basiclibrary.navigation.utils.ParamSerializer
import com.evdanex.roadtravel.ui.activities.aichat.AIChatActivity

/**
 * 导航管理器
 * 统一管理应用内的所有页面跳转
 */
object NavigationManager {
    
    private const val TAG = "NavigationManager %s"
    
    /**
     * 导航到WebView页面
     * @param activity 当前Activity
     * @param url 要展示的URL
     * @param title 页面标题（可选）
     * @param params 导航参数
     * @param launcher ActivityResultLauncher（可选）
     */
    fun navigateToWebView(
        activity: Activity,
        url: String,
        title: String? = null,
        params: NavigationParams = NavigationParams.empty(),
        launcher: ActivityResultLauncher<Intent>? = null
    ) {
        // Any exception from building or launching the Intent is caught and only logged, so a
        // failed launch leaves the user on the current screen and the caller never learns of it.
        try {
            // A null title is replaced by the default "网页", so the WebView screen always receives
            // a title string alongside the url.
            val intent = Intent(activity, WebViewActivity::class.java).apply {
                putExtra("url", url)
                putExtra("title", title ?: "网页")
                putExtra("from", activity.javaClass.simpleName)
                // 添加其他参数
                ParamSerializer.addParamsToIntent(this, params)
            }

            // launch returns Unit, never null, so the elvis branch runs only when launcher is
            // null. The fallback uses the fixed request code WEBVIEW_REQUEST.
            launcher?.launch(intent)
                ?: activity.startActivityForResult(intent, NavigationConstants.RequestCodes.WEBVIEW_REQUEST)

            LogManager.d(TAG, "导航到WebView页面: $url")
        } catch (e: Exception) {
            LogManager.e(TAG, "WebView页面跳转失败", e)
        }
    }
    
    /**
     * 导航到指定Activity
     * @param activity 当前Activity
     * @param targetClass 目标Activity类
     * @param params 导航参数
     * @param requestCode 请求码（用于startActivityForResult）
     * @param launcher ActivityResultLauncher（可选）
     * @param options 屏幕动画选项
     * @param intentFlags 启动标识
     */
    fun navigateToActivity(
        activity: BaseActivity,
        targetClass: Class<*>,
        params: NavigationParams = NavigationParams.empty(),
        requestCode: Int = 0,
        launcher: ActivityResultLauncher<Intent>? = null,
        options: ActivityOptionsCompat? = null,
        intentFlags: Int? = null,
    ) {
        try {
            // This overload copies the five typed maps itself rather than using ParamSerializer,
            // so entries in jsonParams never reach the Intent. If intentFlags is given, setFlags
            // replaces all existing flags on the Intent instead of adding to them; a null value
            // leaves the flags untouched.
            val intent = Intent(activity, targetClass).apply {
                // 添加来源标识
                putExtra("from", activity.javaClass.simpleName)
                
                // 添加标识
                intentFlags?.let { intentFlag ->
                    setFlags(intentFlag)
                }
                
                // 添加参数
                params.stringParams.forEach { (key, value) -> putExtra(key, value) }
                params.intParams.forEach { (key, value) -> putExtra(key, value) }
                params.booleanParams.forEach { (key, value) -> putExtra(key, value) }
                params.longParams.forEach { (key, value) -> putExtra(key, value) }
                params.doubleParams.forEach { (key, value) -> putExtra(key, value) }
            }
            
            when {
                // Only the first matching branch runs, so a launcher wins over requestCode, and
                // options are used only when there is neither a launcher nor a positive
                // requestCode. For example, requestCode = 5 with options starts for result without
                // the animation bundle, and a requestCode of 0 or below means no result is
                // expected.
                launcher != null -> launcher.launch(intent)
                requestCode > 0 -> activity.startActivityForResult(intent, requestCode)
                options != null -> activity.startActivity(intent, options.toBundle())
                else -> activity.startActivity(intent)
            }
            
            LogManager.d(TAG, "导航到Activity: ${targetClass.simpleName}")
        } catch (e: Exception) {
            LogManager.e(TAG, "Activity跳转失败: ${targetClass.simpleName}", e)
        }
    }
    
    /**
     * 导航到指定Activity
     * @param activity 当前Activity
     * @param targetClass 目标Activity类
     * @param params 导航参数
     * @param requestCode 请求码（用于startActivityForResult）
     * @param launcher ActivityResultLauncher（可选）
     * @param options 屏幕动画选项
     * @param intentFlags 启动标识
     */
    fun navigateToActivity(
        activity: Activity,
        targetClass: Class<*>,
        params: NavigationParams = NavigationParams.empty(),
        requestCode: Int = 0,
        launcher: ActivityResultLauncher<Intent>? = null,
        options: ActivityOptionsCompat? = null,
        intentFlags: Int? = null,
    ) {
        try {
            // Params go through ParamSerializer here. This is the overload that the AI chat and
            // clear-task routes and the extension functions reach, because they pass a value typed
            // as Activity.
            val intent = Intent(activity, targetClass).apply {
                // 添加来源标识
                putExtra("from", activity.javaClass.simpleName)
                
                // 添加标识
                intentFlags?.let { intentFlag ->
                    setFlags(intentFlag)
                }
                
                // 添加参数
                ParamSerializer.addParamsToIntent(this, params)
            }
            
            when {
                launcher != null -> launcher.launch(intent)
                requestCode > 0 -> activity.startActivityForResult(intent, requestCode)
                options != null -> activity.startActivity(intent, options.toBundle())
                else -> activity.startActivity(intent)
            }
            
            LogManager.d(TAG, "导航到Activity: ${targetClass.simpleName}")
        } catch (e: Exception) {
            LogManager.e(TAG, "Activity跳转失败: ${targetClass.simpleName}", e)
        }
    }
    
    /**
     * 导航到AI聊天页面
     * @param activity 当前Activity
     * @param params 导航参数
     */
    fun navigateToAIChat(
        activity: Activity,
        params: NavigationParams = NavigationParams.empty()
    ) {
        // slide_up_in animates the chat screen entering and fade_out animates the current screen
        // leaving. No launcher or request code is passed on, so the options branch of
        // navigateToActivity is taken and the animation is actually applied.
        val options = ActivityOptionsCompat.makeCustomAnimation(
            activity,R.anim.slide_up_in, R.anim.fade_out
        )
        navigateToActivity(
            activity,
            AIChatActivity::class.java,
            params,
            options = options
        )
    }
    
    /**
     * 导航到AI聊天页面并传递输入文本
     * @param activity 当前Activity
     * @param inputPrompt 输入提示文本
     * @param conversationId 会话ID（可选）
     * @param params 其他导航参数
     */
    fun navigateToAIChatWithPrompt(
        activity: Activity,
        inputPrompt: String,
        conversationId: String = "",
        params: NavigationParams = NavigationParams.empty()
    ) {
        // Builds a fresh params set in which the inputPrompt argument always wins, and any caller
        // string entries named inputPrompt or conversationId are skipped. Example: conversationId
        // "" with params holding conversationId "c1" yields no conversationId extra at all,
        // because the argument is empty and the caller's copy is filtered out.
        val enhancedParams = NavigationParams.builder()
            .putString("inputPrompt", inputPrompt)
            .apply {
                if (conversationId.isNotEmpty()) {
                    putString("conversationId", conversationId)
                }
                // 复制其他参数
                params.stringParams.forEach { (key, value) ->
                    if (key != "inputPrompt" && key != "conversationId") {
                        putString(key, value)
                    }
                }
                // The non-string maps, including jsonParams, are copied without filtering, so
                // every key in them passes through unchanged.
                params.intParams.forEach { (key, value) -> putInt(key, value) }
                params.booleanParams.forEach { (key, value) -> putBoolean(key, value) }
                params.longParams.forEach { (key, value) -> putLong(key, value) }
                params.doubleParams.forEach { (key, value) -> putDouble(key, value) }
                params.jsonParams.forEach { (key, value) -> putJsonElement(key, value) }
            }
            .build()
        
        navigateToAIChat(activity, enhancedParams)
    }

    /**
     * 导航到城市选择页面
     * @param activity 当前Activity
     * @param params 导航参数
     * @param launcher ActivityResultLauncher（可选）
     */
    fun navigateToCitySelection(
        activity: Activity,
        params: NavigationParams = NavigationParams.empty(),
        launcher: ActivityResultLauncher<Intent>? = null
    ) {
        try {
            // The target class comes from NavigationConstants.ActivityClasses.CITY_SELECTION.
            // There is no options or flags path here, only the launcher or the fixed request code.
            val intent = Intent(activity, NavigationConstants.ActivityClasses.CITY_SELECTION).apply {
                // 添加来源标识
                putExtra("from", activity.javaClass.simpleName)
                // 添加其他参数
                ParamSerializer.addParamsToIntent(this, params)
            }

            when {
                // Without a launcher the result comes back through onActivityResult with request
                // code CITY_SELECTION_REQUEST.
                launcher != null -> launcher.launch(intent)
                else -> activity.startActivityForResult(intent, NavigationConstants.RequestCodes.CITY_SELECTION_REQUEST)
            }

            LogManager.d(TAG, "导航到城市选择页面")
        } catch (e: Exception) {
            LogManager.e(TAG, "城市选择页面跳转失败", e)
        }
    }

    /**
     * 导航到主页并清除所有Activity
     * @param activity 当前Activity
     * @param targetClass 目标Activity类
     * @param params 导航参数
     */
    fun navigateToMainAndClearTask(
        activity: Activity,
        targetClass: Class<*>,
        params: NavigationParams = NavigationParams.empty()
    ) {
        // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK. Because
        // setFlags replaces any other flags, these two alone clear the existing task, so
        // targetClass becomes its root and Back does not return to earlier screens.
        val intentFlags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        navigateToActivity(
            activity,
            targetClass,
            params,
            intentFlags = intentFlags
        )
    }
    
    /**
     * 处理深度链接跳转
     * @param activity 当前Activity
     * @param deepLink 深度链接URL
     * @return 是否成功处理
     */
    fun handleDeepLink(activity: Activity, deepLink: String): Boolean {
        // Only logs the link. Both the normal path and the exception path return false, so callers
        // get false for every deepLink.
        return try {
            LogManager.d(TAG, "处理深度链接: $deepLink")
            false
        } catch (e: Exception) {
            LogManager.e(TAG, "深度链接处理失败: $deepLink", e)
            false
        }
    }
    
    /**
     * 从当前Activity结束并返回结果
     * @param activity 当前Activity
     * @param resultCode 结果码
     * @param params 返回参数
     */
    fun finishWithResult(
        activity: BaseActivity,
        resultCode: Int,
        params: NavigationParams = NavigationParams.empty()
    ) {
        try {
            // Only string, int and boolean entries are copied into the result, so long, double and
            // json params passed here do not reach the launching screen.
            val resultIntent = Intent().apply {
                // 添加返回参数
                params.stringParams.forEach { (key, value) -> putExtra(key, value) }
                params.intParams.forEach { (key, value) -> putExtra(key, value) }
                params.booleanParams.forEach { (key, value) -> putExtra(key, value) }
            }
            
            // setResult has to run before finish so that the result code and Intent are delivered
            // to the launching screen's result callback.
            activity.setResult(resultCode, resultIntent)
            activity.finish()
            
            LogManager.d(TAG, "Activity结束并返回结果: $resultCode")
        } catch (e: Exception) {
            LogManager.e(TAG, "Activity结束失败", e)
        }
    }
}
