package com.evdanex.roadtravel.ui.components.dialog

import androidx.compose.ui.unit.Dp

/**
 * Heights of the status bar and the navigation bar.
 */
data class SystemBarsInfo(
    val statusBarHeight: Dp,
    val navigationBarHeight: Dp
)
