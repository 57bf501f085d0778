/*
 * Fills the available area with a Box painted by three stacked linear-gradient layers from
 * GradientColors, then draws the caller's content on top. Each background modifier paints over the
 * ones before it: a diagonal blue wash at the bottom, a diagonal yellow wash over it, and a faint
 * vertical yellow-to-blue blend on top.
 */
package com.evdanex.roadtravel.ui.components.background

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush

/**
 * 渐变背景组件
 * 使用多个渐变层创建复杂的背景效果，包括蓝色、黄色和黄蓝渐变
 */
@Composable
fun GradientBackground(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // Compose resolves Offset.Infinite to the bottom-right corner of the drawn area. So the first
    // layer runs from lightBlue at bottom-right to transparent at top-left, and the second runs
    // the opposite way in yellow.
    Box(
        modifier = modifier
            .fillMaxSize()
            // 基础蓝色渐变
            .background(
                brush = Brush.linearGradient(
                    colors = listOf(
                        GradientColors.lightBlue,
                        GradientColors.transparent,
                    ),
                    start = Offset.Infinite,
                    end = Offset.Zero
                )
            )
            // 黄色渐变
            .background(
                brush = Brush.linearGradient(
                    colors = listOf(
                        GradientColors.lightYellow,
                        GradientColors.transparent,
                    ),
                    start = Offset.Zero,
                    end = Offset.Infinite
                )
            )
            // 色彩混合渐变
            .background(
                brush = Brush.linearGradient(
                    colors = listOf(
                        GradientColors.lightYellowFaint,
                        GradientColors.lightBlueFaint,
                    ),
                    start = Offset(0f, 0f),
                    end = Offset(0f, Float.POSITIVE_INFINITY)
                )
            )
    ) {
        // Content is laid out inside the Box, so it draws above all three gradient layers.
        content()
    }
}
