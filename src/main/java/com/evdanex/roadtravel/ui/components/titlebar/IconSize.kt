package com.evdanex.roadtravel.ui.components.titlebar

import androidx.compose.ui.unit.Dp

/**
 * 图标大小配置
 */
data class IconSize(
    val width: Dp,
    val height: Dp
) {
    // 宽高相同的正方形尺寸
    constructor(size: Dp) : this(size, size)
}
