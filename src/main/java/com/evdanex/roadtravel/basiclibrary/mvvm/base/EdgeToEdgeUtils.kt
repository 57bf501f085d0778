/*
 * Reads the current status-bar and navigation-bar inset sizes during composition and converts them
 * from pixels to Dp with the ambient density.
 */
package com.evdanex.roadtravel.basiclibrary.mvvm.base

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp

/**
 * Edge-to-Edge工具类
 */
object EdgeToEdgeUtils {

    /**
     * 获取状态栏高度
     */
    @Composable
    fun getStatusBarHeight() = with(LocalDensity.current) {
        // getTop returns pixels; at density 3.0, a 96 px inset becomes 32.dp.
        WindowInsets.statusBars.getTop(this).toDp()
    }

    /**
     * 获取导航栏高度
     */
    @Composable
    fun getNavigationBarHeight() = with(LocalDensity.current) {
        WindowInsets.navigationBars.getBottom(this).toDp()
    }

    /**
     * 获取系统栏高度（状态栏和导航栏）
     */
    @Composable
    fun getSystemBarsHeight(): Pair<Dp, Dp> {
        val statusBarHeight = getStatusBarHeight()
        val navigationBarHeight = getNavigationBarHeight()
        // The first value is the status bar height and the second is the navigation bar height.
        return Pair(statusBarHeight, navigationBarHeight)
    }
}
