/*
 * Colour constants for the app theme; each hex literal is ARGB with alpha FF, so every colour is
 * fully opaque.
 */
package com.evdanex.roadtravel.ui.theme

import androidx.compose.ui.graphics.Color

val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

val Purple40 = Color(0xFF6650a4)
val PurpleGrey40 = Color(0xFF625b71)
val Pink40 = Color(0xFF7D5260)

//自定义颜色常量
val LoginTextGray = Color(0xFF999999)
val LoginButtonYellow = Color(0xFFFACA14)
val BottomNavTextSelected = Color(0xFF333333)
val BottomNavTextUnselected = Color(0xFF999999)
