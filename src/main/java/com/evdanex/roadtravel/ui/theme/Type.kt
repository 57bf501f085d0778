package com.evdanex.roadtravel.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Set of Material typography styles to start with
// 1. 定义 `Typography` 类的实例
val Typography = Typography(
    // 2. 设置正文大字体样式
    //bodyLarge 是正文大号文本样式，通常用于显示正文文本的大号版本。
    bodyLarge = TextStyle(
        // 3. 设置字体系列为默认字体
        fontFamily = FontFamily.Default,
        // 4. 设置字体粗细为常规 (Normal)
        fontWeight = FontWeight.Normal,
        // 5. 设置字体大小为 16 sp
        fontSize = 16.sp,
        // 6. 设置行高为 24 sp
        lineHeight = 24.sp,
        // 7. 设置字母间距为 0.5 sp
        letterSpacing = 0.5.sp
    )
)
