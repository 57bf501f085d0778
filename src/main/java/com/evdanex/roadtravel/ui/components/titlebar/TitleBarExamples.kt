/*
 * Shows two ways to configure TitleBar, each a single composable call that passes a title, a
 * TitleAlignment, a left icon and a list of RightIconButton entries. Icons come from a Material
 * ImageVector or from a drawable resource id, and each RightIconButton here sets just one of the
 * two. IconSize takes one value for a square or separate width and height. Every click handler is
 * an empty lambda, so the samples draw the bar but react to nothing.
 */
package com.evdanex.roadtravel.ui.components.titlebar

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.evdanex.roadtravel.R

/**
 * 标题栏使用示例
 */
object TitleBarExamples {
    
    /**
     * 自定义左侧返回按钮和多个右侧图标
     */
    @Composable
    fun CustomBackButtonWithMultipleRightIcons() {
        // Centered variant whose left icon is a drawable resource sized 24 by 28 dp; its three
        // right buttons mix vector and drawable sources with square sizes of 20, 22 and 20 dp.
        TitleBar(
            title = "自定义标题栏",
            alignment = TitleAlignment.CENTER,
            leftIconRes = R.drawable.ic_payment_alipay,
            leftIconSize = IconSize(24.dp, 28.dp),
            rightIconButtons = listOf(
                RightIconButton(
                    imageVector = Icons.Filled.Star,
                    contentDescription = "收藏",
                    onClick = { },
                    size = IconSize(20.dp)
                ),
                RightIconButton(
                    drawableRes = R.drawable.ic_payment_wechat,
                    contentDescription = "分享",
                    onClick = { },
                    size = IconSize(22.dp)
                ),
                RightIconButton(
                    imageVector = Icons.Filled.MoreVert,
                    contentDescription = "更多选项",
                    onClick = { },
                    size = IconSize(20.dp)
                )
            ),
            onLeftIconClick = { }
        )
    }
    
    /**
     * 左对齐标题栏示例
     */
    @Composable
    fun LeftAlignedWithCustomSizes() {
        // Left-aligned variant that also passes a titleRightIcon with its own size and click
        // handler, and uses non-square sizes such as 26 by 22 dp for the back arrow.
        TitleBar(
            title = "左对齐标题",
            alignment = TitleAlignment.LEFT,
            leftIcon = Icons.AutoMirrored.Filled.ArrowBack,
            leftIconSize = IconSize(26.dp, 22.dp),
            rightIconButtons = listOf(
                RightIconButton(
                    imageVector = Icons.Filled.Star,
                    contentDescription = "收藏",
                    onClick = { },
                    size = IconSize(18.dp, 24.dp)
                ),
                RightIconButton(
                    imageVector = Icons.Filled.MoreVert,
                    contentDescription = "更多",
                    onClick = { },
                    size = IconSize(20.dp)
                )
            ),
            titleRightIcon = Icons.Filled.Home,
            titleRightIconSize = IconSize(16.dp, 20.dp),
            onLeftIconClick = { },
            onTitleRightIconClick = { }
        )
    }
}
