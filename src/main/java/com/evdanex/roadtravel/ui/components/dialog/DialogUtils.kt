/*
 * Reads the current status-bar and navigation-bar insets and turns them into padding on dialog
 * content. Two readers convert inset pixels to Dp with the local density, and every padding
 * modifier calls them during composition. The preset modifiers and the enum-driven modifiers only
 * route to the three basic padding modifiers. Because the insets are read in composition, these
 * must be called from a composable.
 */
package com.evdanex.roadtravel.ui.components.dialog

import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp

/**
 * Composable function to get status bar height.
 */
@Composable
fun getStatusBarHeight(): Dp {
    val density = LocalDensity.current
    val statusBars = WindowInsets.statusBars
    // Insets are in pixels, and converting inside the density scope gives Dp. For example, 72 px
    // at density 3 becomes 24 dp.
    return with(density) {
        statusBars.getTop(this).toDp()
    }
}

/**
 * Composable function to get navigation bar height.
 */
@Composable
fun getNavigationBarHeight(): Dp {
    val density = LocalDensity.current
    val navigationBars = WindowInsets.navigationBars
    return with(density) {
        // Only the bottom inset is read, so a navigation bar placed at the side of the window adds
        // no height here.
        navigationBars.getBottom(this).toDp()
    }
}

/**
 * Composable function to get both status bar and navigation bar heights.
 */
@Composable
fun getSystemBarsInfo(): SystemBarsInfo {
    // Each field reads its inset separately, and both reflect the insets at this composition.
    return SystemBarsInfo(
        statusBarHeight = getStatusBarHeight(),
        navigationBarHeight = getNavigationBarHeight()
    )
}

/**
 * 对话框状态栏适配Modifier
 * 用于对话框内容需要避让状态栏的场景
 */
@Composable
fun Modifier.dialogStatusBarPadding(): Modifier {
    val statusBarHeight = getStatusBarHeight()
    // Adds top padding after any modifiers already in the receiver's chain, without replacing
    // them.
    return this.padding(top = statusBarHeight)
}

/**
 * 对话框导航栏适配Modifier
 * 用于底部按钮需要避让导航栏的场景
 */
@Composable
fun Modifier.dialogNavigationBarPadding(): Modifier {
    val navigationBarHeight = getNavigationBarHeight()
    return this.padding(bottom = navigationBarHeight)
}

/**
 * 对话框系统栏全面适配Modifier
 * 用于全屏对话框或需要完全避让系统栏的场景
 */
@Composable
fun Modifier.dialogSystemBarsPadding(): Modifier {
    val systemBarsInfo = getSystemBarsInfo()
    return this.padding(
        top = systemBarsInfo.statusBarHeight,
        bottom = systemBarsInfo.navigationBarHeight
    )
}

/**
 * 底部弹窗专用适配Modifier
 * 只考虑导航栏，状态栏由系统处理
 */
@Composable
fun Modifier.bottomSheetDialogPadding(): Modifier {
    // Adds no top padding, only the navigation-bar bottom inset.
    return this.dialogNavigationBarPadding()
}

/**
 * 全屏对话框专用适配Modifier
 * 考虑所有系统栏
 */
@Composable
fun Modifier.fullScreenDialogPadding(): Modifier {
    return this.dialogSystemBarsPadding()
}

/**
 * 居中对话框适配Modifier
 * 根据内容类型决定是否需要适配系统栏
 */
@Composable
fun Modifier.centerDialogPadding(
    includeStatusBar: Boolean = false,
    includeNavigationBar: Boolean = false
): Modifier {
    // The chosen padding is appended to the receiver with then. Branches are checked in order, so
    // both flags true takes the combined branch before either single-flag branch. Both false
    // appends nothing.
    return this.then(
        when {
            includeStatusBar && includeNavigationBar -> Modifier.dialogSystemBarsPadding()
            includeStatusBar -> Modifier.dialogStatusBarPadding()
            includeNavigationBar -> Modifier.dialogNavigationBarPadding()
            else -> Modifier
        }
    )
}

/**
 * 根据适配类型应用相应的Padding
 */
@Composable
fun Modifier.dialogAdaptation(type: DialogAdaptationType): Modifier {
    // The when is exhaustive over the enum, so any new type needs a branch here. NONE returns the
    // receiver unchanged.
    return when (type) {
        DialogAdaptationType.NONE -> this
        DialogAdaptationType.STATUS_BAR -> this.dialogStatusBarPadding()
        DialogAdaptationType.NAVIGATION_BAR -> this.dialogNavigationBarPadding()
        DialogAdaptationType.SYSTEM_BARS -> this.dialogSystemBarsPadding()
        DialogAdaptationType.BOTTOM_SHEET -> this.bottomSheetDialogPadding()
        // FULL_SCREEN pads exactly like SYSTEM_BARS, and BOTTOM_SHEET exactly like NAVIGATION_BAR,
        // since each forwards to those modifiers.
        DialogAdaptationType.FULL_SCREEN -> this.fullScreenDialogPadding()
    }
}
