/*
 * Wraps the given content in MaterialTheme, using the light scheme built from the 40-suffixed
 * colours and the shared Typography, so the whole tree below it reads these values.
 */
package com.evdanex.roadtravel.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

private val DarkColorScheme = darkColorScheme(
    primary = Purple80,
    secondary = PurpleGrey80,
    tertiary = Pink80
)

/**
 * Only primary, secondary and tertiary are overridden here; every other Material 3 colour role
 * keeps its light-scheme default.
 */
private val LightColorScheme = lightColorScheme(
    primary = Purple40,
    secondary = PurpleGrey40,
    tertiary = Pink40
)

@Composable
fun RoadTravelTheme(
    darkTheme: Boolean = false, // 强制使用浅色主题
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // 始终使用自定义的浅色配色方案
    val colorScheme = LightColorScheme
    MaterialTheme(//提供了一个 MaterialTheme 包装器，它包含了 Material Design 的主题和样式系统。
        colorScheme = colorScheme,//设置颜色配色方案
        typography = Typography,//设置排版系统
        content = content//传递具体的UI内容
    )
}
