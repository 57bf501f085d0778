/*
 * Wraps a screen in a full-size container that pads its top by the status-bar inset and its bottom
 * by the navigation-bar inset, with keyboard padding from smartImePadding added when asked.
 * BaseScreen puts a Material3 Scaffold with top and bottom bar slots inside this container, while
 * BaseScreenColumn stacks content in a top-aligned Column instead. The chat, form, list and detail
 * containers only fix a combination of these flags and delegate to one of the two.
 */
package com.evdanex.roadtravel.ui.components.base

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import com.evdanex.roadtravel.basiclibrary.mvvm.base.smartImePadding

/**
 * 基础屏幕容器组件
 * 
 * 提供标准的屏幕布局结构，包括：
 * - 状态栏适配
 * - 导航栏适配  
 * - 软键盘适配
 * 
 * @param modifier 修饰符
 * @param topBar 顶部栏插槽
 * @param bottomBar 底部栏插槽
 * @param containerColor 容器背景色
 * @param statusBarPadding 是否添加状态栏内边距
 * @param navigationBarPadding 是否添加导航栏内边距
 * @param imePadding 是否处理软键盘
 * @param content 主要内容区域
 */
@Composable
fun BaseScreen(
    modifier: Modifier = Modifier,
    topBar: @Composable () -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    containerColor: Color = Color.Transparent,
    statusBarPadding: Boolean = true,
    navigationBarPadding: Boolean = false,
    imePadding: Boolean = false,
    content: @Composable (PaddingValues) -> Unit
) {
    // Insets are read in pixels against this density and converted back to dp for padding; for
    // example, a 72 px status bar at density 3.0 becomes 24.dp of top padding.
    val density = LocalDensity.current
    
    // 计算内边距
    val statusBarHeight = if (statusBarPadding) {
        // A disabled flag yields 0 px, so the padding call below still runs but adds nothing on
        // that side.
        WindowInsets.statusBars.getTop(density)
    } else 0
    
    val navigationBarHeight = if (navigationBarPadding) {
        WindowInsets.navigationBars.getBottom(density)
    } else 0
    
    // 构建修饰符
    val finalModifier = modifier
        .fillMaxSize()
        .padding(
            top = with(density) { statusBarHeight.toDp() },
            bottom = with(density) { navigationBarHeight.toDp() }
        )
        .then(
            if (imePadding) {
                // Keyboard padding comes after the bar padding in the modifier chain; when the
                // flag is off, the empty Modifier leaves the chain unchanged.
                Modifier.smartImePadding()
            } else {
                Modifier
            }
        )
    
    Box(modifier = finalModifier) {
        // The Scaffold computes paddingValues from its bar slots and content insets, and content
        // must apply them itself or it can sit under the bars.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = topBar,
            bottomBar = bottomBar,
            containerColor = containerColor,
            contentWindowInsets = if (statusBarPadding) {
                // The top inset is already applied as outer padding, so the top side is dropped
                // here to keep it from being added a second time; horizontal and bottom insets
                // still reach paddingValues.
                ScaffoldDefaults.contentWindowInsets.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom)
            } else {
                // With the outer top padding off, the Scaffold keeps its full default insets, so
                // paddingValues still carries the top inset for content.
                ScaffoldDefaults.contentWindowInsets
            }
        ) { paddingValues ->
            content(paddingValues)
        }
    }
}

/**
 * 简化版基础屏幕容器 - 处理状态栏、导航栏和软键盘，内容以 Column 排列
 */
@Composable
fun BaseScreenColumn(
    modifier: Modifier = Modifier,
    statusBarPadding: Boolean = true,
    navigationBarPadding: Boolean = false,
    imePadding: Boolean = false,
    content: @Composable ColumnScope.() -> Unit
) {
    val density = LocalDensity.current
    
    // 计算内边距
    val statusBarHeight = if (statusBarPadding) {
        WindowInsets.statusBars.getTop(density)
    } else 0
    
    val navigationBarHeight = if (navigationBarPadding) {
        WindowInsets.navigationBars.getBottom(density)
    } else 0
    
    // 构建修饰符
    val finalModifier = modifier
        .fillMaxSize()
        .padding(
            top = with(density) { statusBarHeight.toDp() },
            bottom = with(density) { navigationBarHeight.toDp() }
        )
        .then(
            if (imePadding) {
                Modifier.smartImePadding()
            } else {
                Modifier
            }
        )
    
    // Unlike BaseScreen, no content insets are passed down here, so only the outer padding keeps
    // content clear of the system bars.
    Column(
        modifier = finalModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        content()
    }
}

/**
 * 聊天界面专用容器
 */
@Composable
fun BaseChatScreen(
    modifier: Modifier = Modifier,
    header: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit
) {
    // Keyboard padding on and navigation-bar padding off, so the Column shrinks for the keyboard.
    BaseScreenColumn(
        modifier = modifier,
        statusBarPadding = true,
        navigationBarPadding = false,
        imePadding = true
    ) {
        // The header is composed first in the same Column, so it always sits above content.
        header()
        content()
    }
}

/**
 * 表单界面专用容器
 */
@Composable
fun BaseFormScreen(
    modifier: Modifier = Modifier,
    header: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit
) {
    // Uses the same flags as the chat container; only the name differs.
    BaseScreenColumn(
        modifier = modifier,
        statusBarPadding = true,
        navigationBarPadding = false,
        imePadding = true
    ) {
        header()
        content()
    }
}

/**
 * 列表界面专用容器
 */
@Composable
fun BaseListScreen(
    modifier: Modifier = Modifier,
    topBar: @Composable () -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    content: @Composable (PaddingValues) -> Unit
) {
    // Keyboard padding is off and containerColor stays at its transparent default, since it is not
    // passed through.
    BaseScreen(
        modifier = modifier,
        topBar = topBar,
        bottomBar = bottomBar,
        statusBarPadding = true,
        navigationBarPadding = false,
        imePadding = false,
        content = content
    )
}

/**
 * 详情界面专用容器
 */
@Composable
fun BaseDetailScreen(
    modifier: Modifier = Modifier,
    navigationBarPadding: Boolean = true,
    content: @Composable ColumnScope.() -> Unit
) {
    // Navigation-bar padding defaults to true here, so the bottom is padded by the navigation-bar
    // height unless the caller passes false.
    BaseScreenColumn(
        modifier = modifier,
        statusBarPadding = true,
        navigationBarPadding = navigationBarPadding,
        imePadding = false,
        content = content
    )
}
