package com.evdanex.roadtravel.ui.components.titlebar

import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * 右侧图标按钮配置
 */
data class RightIconButton(
    val imageVector: ImageVector? = null,
    val drawableRes: Int? = null,
    val contentDescription: String = "Right Icon",
    val onClick: (() -> Unit)? = null,
    val size: IconSize = IconSize(24.dp),
    val background: IconBackground = IconBackground()
)
