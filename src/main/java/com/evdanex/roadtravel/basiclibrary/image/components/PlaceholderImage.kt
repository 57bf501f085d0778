/*
 * Draws image placeholders in Compose as a box clipped to a shape and filled with a background
 * colour, optionally bordered, with an icon centred in it and an optional caption below.
 * PlaceholderImage does all the drawing, and every other function here only forwards to it. The
 * loading, error and empty variants pick a fixed icon and theme colours, and always pass a zero
 * border. The square and circle variants fix the box size and work out the icon and text size from
 * it. Default colours are read from MaterialTheme, so they follow the current theme.
 */
package com.evdanex.roadtravel.basiclibrary.image.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.ImageNotSupported
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 通用图片占位符组件
 * 
 * @param modifier Modifier
 * @param icon 占位符图标，默认为 Image 图标
 * @param text 占位符文本
 * @param backgroundColor 背景颜色
 * @param iconColor 图标颜色
 * @param textColor 文本颜色
 * @param shape 形状，默认为圆角矩形
 * @param borderWidth 边框宽度，0表示无边框
 * @param borderColor 边框颜色
 * @param iconSize 图标大小
 * @param textSize 文本大小
 */
@Composable
fun PlaceholderImage(
    modifier: Modifier = Modifier,
    icon: ImageVector = Icons.Default.Image,
    text: String? = null,
    backgroundColor: Color = MaterialTheme.colorScheme.surfaceVariant,
    iconColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    textColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    shape: androidx.compose.ui.graphics.Shape = RoundedCornerShape(8.dp),
    borderWidth: Dp = 0.dp,
    borderColor: Color = Color.Transparent,
    iconSize: Dp = 48.dp,
    textSize: TextUnit = 14.sp
) {
    // Modifiers take effect in chain order. The caller's modifier comes first, so its size and
    // padding sit outside the clip. Clipping before the background keeps the fill inside the
    // shape, and the border is added last so it draws over the fill.
    Box(
        modifier = modifier
            .clip(shape)
            .background(backgroundColor)
            .then(
                if (borderWidth > 0.dp) {
                    // The border is added only when the width is strictly greater than zero;
                    // otherwise the empty Modifier adds nothing. It takes the same shape as the
                    // clip, so it follows the visible outline.
                    Modifier.border(borderWidth, borderColor, shape)
                } else Modifier
            ),
        contentAlignment = Alignment.Center
    ) {
        // The 16dp inner padding is fixed and does not scale with the box. In small boxes it takes
        // a large share of the space from the icon and caption.
        Column(
            modifier = Modifier.padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // A null contentDescription marks the icon as decorative for accessibility services.
            // The tint recolours the whole vector.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(iconSize),
                tint = iconColor
            )
            
            // Only null hides the caption. An empty string still adds a Text with its 8dp top
            // padding.
            if (text != null) {
                Text(
                    text = text,
                    modifier = Modifier.padding(top = 8.dp),
                    color = textColor,
                    fontSize = textSize,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * 加载中占位符
 */
@Composable
fun LoadingPlaceholder(
    modifier: Modifier = Modifier,
    text: String = "加载中...",
    backgroundColor: Color = MaterialTheme.colorScheme.surfaceVariant,
    iconColor: Color = MaterialTheme.colorScheme.primary,
    textColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    shape: androidx.compose.ui.graphics.Shape = RoundedCornerShape(8.dp),
    iconSize: Dp = 48.dp,
    textSize: TextUnit = 14.sp
) {
    // The loading variant uses the same generic Image icon as the default and differs only by its
    // primary-colour tint and caption. Its border is always off, and callers cannot turn it on.
    PlaceholderImage(
        modifier = modifier,
        icon = Icons.Default.Image,
        text = text,
        backgroundColor = backgroundColor,
        iconColor = iconColor,
        textColor = textColor,
        shape = shape,
        borderWidth = 0.dp,
        borderColor = Color.Transparent,
        iconSize = iconSize,
        textSize = textSize
    )
}

/**
 * 错误占位符
 */
@Composable
fun ErrorPlaceholder(
    modifier: Modifier = Modifier,
    text: String = "加载失败",
    backgroundColor: Color = MaterialTheme.colorScheme.errorContainer,
    iconColor: Color = MaterialTheme.colorScheme.error,
    textColor: Color = MaterialTheme.colorScheme.onErrorContainer,
    shape: androidx.compose.ui.graphics.Shape = RoundedCornerShape(8.dp),
    iconSize: Dp = 48.dp,
    textSize: TextUnit = 14.sp
) {
    // The error variant shows the BrokenImage icon on the theme's error container colours, so it
    // stands out from the neutral variants. It has no border.
    PlaceholderImage(
        modifier = modifier,
        icon = Icons.Default.BrokenImage,
        text = text,
        backgroundColor = backgroundColor,
        iconColor = iconColor,
        textColor = textColor,
        shape = shape,
        borderWidth = 0.dp,
        borderColor = Color.Transparent,
        iconSize = iconSize,
        textSize = textSize
    )
}

/**
 * 空状态占位符
 */
@Composable
fun EmptyPlaceholder(
    modifier: Modifier = Modifier,
    text: String = "暂无图片",
    backgroundColor: Color = MaterialTheme.colorScheme.surfaceVariant,
    iconColor: Color = MaterialTheme.colorScheme.outline,
    textColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    shape: androidx.compose.ui.graphics.Shape = RoundedCornerShape(8.dp),
    iconSize: Dp = 48.dp,
    textSize: TextUnit = 14.sp
) {
    // The empty variant shows the ImageNotSupported icon tinted with the outline colour, on the
    // same neutral surface as the loading variant.
    PlaceholderImage(
        modifier = modifier,
        icon = Icons.Default.ImageNotSupported,
        text = text,
        backgroundColor = backgroundColor,
        iconColor = iconColor,
        textColor = textColor,
        shape = shape,
        borderWidth = 0.dp,
        borderColor = Color.Transparent,
        iconSize = iconSize,
        textSize = textSize
    )
}

/**
 * 自定义尺寸的方形占位符
 */
@Composable
fun SquarePlaceholder(
    size: Dp,
    modifier: Modifier = Modifier,
    icon: ImageVector = Icons.Default.Image,
    text: String? = null,
    backgroundColor: Color = MaterialTheme.colorScheme.surfaceVariant,
    iconColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    textColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    cornerRadius: Dp = 8.dp,
    borderWidth: Dp = 0.dp,
    borderColor: Color = Color.Transparent
) {
    // Icon and text sizes scale with the side length. For size 120dp, the icon is 36dp (0.3 × 120)
    // and the text is 20sp (120 / 6). The text size reuses the raw dp number as sp, so it also
    // follows the user's font scale while the box does not.
    PlaceholderImage(
        modifier = modifier.size(size),
        icon = icon,
        text = text,
        backgroundColor = backgroundColor,
        iconColor = iconColor,
        textColor = textColor,
        shape = RoundedCornerShape(cornerRadius),
        borderWidth = borderWidth,
        borderColor = borderColor,
        iconSize = size * 0.3f,
        textSize = (size.value / 6).sp
    )
}

/**
 * 圆形占位符
 */
@Composable
fun CirclePlaceholder(
    size: Dp,
    modifier: Modifier = Modifier,
    icon: ImageVector = Icons.Default.Image,
    text: String? = null,
    backgroundColor: Color = MaterialTheme.colorScheme.surfaceVariant,
    iconColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    textColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    borderWidth: Dp = 0.dp,
    borderColor: Color = Color.Transparent
) {
    // CircleShape clips both the fill and the border to a circle, and the icon and text get larger
    // ratios than in the square variant. For size 100dp, the icon is 40dp (0.4 × 100) and the text
    // is 20sp (100 / 5).
    PlaceholderImage(
        modifier = modifier.size(size),
        icon = icon,
        text = text,
        backgroundColor = backgroundColor,
        iconColor = iconColor,
        textColor = textColor,
        shape = CircleShape,
        borderWidth = borderWidth,
        borderColor = borderColor,
        iconSize = size * 0.4f,
        textSize = (size.value / 5).sp
    )
}
