/*
 * Composable helpers that read the status bar, navigation bar and keyboard insets as pixel values
 * for the current density, convert them to Dp, and apply them as padding or return them as sizes.
 * The scaffold wraps the caller's bottom bar in the navigation-bar-aware bottom bar. Every helper
 * reads the insets directly inside composition, so the padding follows whatever inset values are
 * current when it composes.
 */
package com.evdanex.roadtravel.basiclibrary.mvvm.base

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity

/**
 * 边到边兼容的 Scaffold 组件
 *
 * 自动处理安全区域，避免内容被遮挡
 */
@Composable
fun EdgeToEdgeScaffold(
    modifier: Modifier = Modifier,
    topBar: @Composable () -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    containerColor: Color = Color.Transparent,
    content: @Composable (PaddingValues) -> Unit
) {
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = topBar,
        bottomBar = {
            // 底部导航栏配合系统Navigation bar
            EdgeToEdgeBottomBar {
                // The bottom bar defaults to an empty lambda, so the coloured box with navigation
                // bar padding is still placed. Scaffold then counts that height in the
                // PaddingValues it passes to content.
                bottomBar()
            }
        },
        containerColor = containerColor,
        content = content
    )
}

/**
 * 边到边兼容的底部栏
 *
 * 自动处理系统导航栏区域
 */
@Composable
fun EdgeToEdgeBottomBar(
    color: Color = Color.White,
    content: @Composable () -> Unit
) {
    val density = LocalDensity.current
    val navigationBarsInsets = WindowInsets.navigationBars
    // getBottom gives an Int pixel count for this density, not Dp.
    val bottomPaddingPx = navigationBarsInsets.getBottom(density)

    // with(density) brings Int.toDp() into scope; for example, 48 px at density 2.0 becomes 24.dp.
    with(density) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(color)
                .padding(bottom = bottomPaddingPx.toDp())
        ) {
            content()
        }
    }
}

/**
 * 边到边兼容的内容容器
 *
 * 为内容区域自动添加系统安全区域padding
 */
@Composable
fun EdgeToEdgeContent(
    modifier: Modifier = Modifier,
    includeStatusBars: Boolean = true,
    includeNavigationBars: Boolean = false,
    content: @Composable () -> Unit
) {
    val density = LocalDensity.current
    // A disabled side contributes 0 px, which becomes 0.dp and adds no padding.
    val statusBarsPadding = if (includeStatusBars) {
        WindowInsets.statusBars.getTop(density)
    } else {
        0
    }
    // This is off by default, so content reaches under the navigation bar unless the caller opts
    // in.
    val navigationBarsPadding = if (includeNavigationBars) {
        WindowInsets.navigationBars.getBottom(density)
    } else {
        0
    }

    with(density) {
        Box(
            modifier = modifier
                .fillMaxSize()
                .padding(
                    top = statusBarsPadding.toDp(),
                    bottom = navigationBarsPadding.toDp()
                )
        ) {
            content()
        }
    }
}

/**
 * 获取系统栏物理尺寸信息
 */
@Composable
fun rememberSystemBarsInfo(): SystemBarsInfo {
    val density = LocalDensity.current
    val statusBars = WindowInsets.statusBars
    val navigationBars = WindowInsets.navigationBars

    val topPaddingPx = statusBars.getTop(density)
    val bottomPaddingPx = navigationBars.getBottom(density)

    with(density) {
        // The first argument is the status bar height and the second is the navigation bar height,
        // both converted to Dp.
        return SystemBarsInfo(
            topPaddingPx.toDp(),
            bottomPaddingPx.toDp()
        )
    }
}

/**
 * 边到边兼容的 navigationBarsPadding
 */
@Composable
fun Modifier.navigationBarsPadding(): Modifier {
    val density = LocalDensity.current
    val navigationBars = WindowInsets.navigationBars
    val bottomPadding = navigationBars.getBottom(density)
    with(density) {
        // then() appends the padding after the receiver's existing modifiers, so those earlier
        // modifiers act on the unpadded bounds.
        return this@navigationBarsPadding.then(Modifier.padding(bottom = bottomPadding.toDp()))
    }
}

/**
 * 边到边兼容的 statusBarsPadding
 */
@Composable
fun Modifier.statusBarsPadding(): Modifier {
    val density = LocalDensity.current
    val statusBars = WindowInsets.statusBars
    val topPadding = statusBars.getTop(density)
    with(density) {
        return this@statusBarsPadding.then(Modifier.padding(top = topPadding.toDp()))
    }
}

/**
 * 边到边兼容的 imePadding
 *
 * 处理输入法显示时的底部间距
 */
@Composable
fun Modifier.smartImePadding(): Modifier {
    val density = LocalDensity.current
    val ime = WindowInsets.ime
    val navigationBars = WindowInsets.navigationBars

    val imeBottom = ime.getBottom(density)
    val navigationBarsBottom = navigationBars.getBottom(density)

    // 只取键盘高度超出navigation bar的部分作为底部间距
    val bottomPadding = if (imeBottom > navigationBarsBottom) {
        // Only the part of the keyboard inset above the navigation bar is used. For example, with
        // a keyboard inset of 900 px and a navigation bar of 126 px, the padding is 774 px.
        imeBottom - navigationBarsBottom
    } else {
        // With the keyboard hidden, the ime inset is typically 0 or at most the navigation bar
        // height, so no padding is added.
        0
    }

    with(density) {
        return this@smartImePadding.then(Modifier.padding(bottom = bottomPadding.toDp()))
    }
}
