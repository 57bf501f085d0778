/*
 * Builds Compose DialogProperties for the app's dialogs. One function maps a full-width flag and a
 * system-bar flag onto the platform options. Two computed properties call it with preset
 * arguments, and build a new instance on every access.
 */
package com.evdanex.roadtravel.ui.components.dialog

import androidx.compose.ui.window.DialogProperties

/**
 * 对话框系统栏主题Provider
 * 
 * 为对话框提供统一的系统栏适配配置
 */
object DialogSystemBarTheme {
    
    /**
     * 获取推荐的对话框属性配置
     */
    fun getRecommendedDialogProperties(
        isFullWidth: Boolean = false,
        preserveSystemBarTheme: Boolean = true
    ): DialogProperties {
        // Back press and outside taps always dismiss. For example, isFullWidth = true gives
        // usePlatformDefaultWidth = false, so the dialog can span the window width.
        return DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = !isFullWidth, // 全宽对话框不使用平台默认宽度
            decorFitsSystemWindows = preserveSystemBarTheme // 是否让系统窗口适应
        )
    }
    
    /**
     * 底部弹窗对话框属性
     */
    val bottomSheetDialogProperties: DialogProperties
        get() = getRecommendedDialogProperties(
            isFullWidth = true,
            preserveSystemBarTheme = true
        )
    
    /**
     * 全屏对话框属性
     */
    val fullScreenDialogProperties: DialogProperties
        get() = getRecommendedDialogProperties(
            isFullWidth = true,
            preserveSystemBarTheme = true
        )
}
