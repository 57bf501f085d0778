package com.evdanex.roadtravel.ui.components.titlebar

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 图标背景配置
 */
data class IconBackground(
    val backgroundColor: Color? = null,
    val cornerRadius: Dp? = null,
    val padding: Dp = 4.dp
)
