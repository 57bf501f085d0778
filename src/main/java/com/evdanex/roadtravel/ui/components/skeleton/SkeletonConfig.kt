package com.evdanex.roadtravel.ui.components.skeleton

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 骨架屏配置
 */
data class SkeletonConfig(
    /** 骨架屏颜色 */
    val skeletonColor: Color = Color(0xFFE0E0E0),
    /** 圆角半径 */
    val cornerRadius: Dp = 4.dp,
    /** 是否启用动画 */
    val enableShimmer: Boolean = true,
    /** 文本行高比例 */
    val textHeightRatio: Float = 0.8f,
    /** 图片宽高比 */
    val imageAspectRatio: Float = 1f,
    /** 按钮最小宽度 */
    val buttonMinWidth: Dp = 60.dp,
    /** 图标大小 */
    val iconSize: Dp = 24.dp
)
