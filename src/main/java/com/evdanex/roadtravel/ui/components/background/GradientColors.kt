/*
 * Colours for GradientBackground's layers; each Faint variant keeps its base colour's RGB digits
 * with a lower alpha byte.
 */
package com.evdanex.roadtravel.ui.components.background

import androidx.compose.ui.graphics.Color

//声明渐变背景色
object GradientColors {
    val lightBlue = Color(0x3387EFFF)
    val transparent = Color(0x00FFFFFF)
    val lightYellow = Color(0x33FFFFDC)
    val lightYellowFaint = Color(0x1AFFFFDC)
    val lightBlueFaint = Color(0x1A87EFFF)
}
