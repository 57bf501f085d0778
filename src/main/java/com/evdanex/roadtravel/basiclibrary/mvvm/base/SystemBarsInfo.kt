package com.evdanex.roadtravel.basiclibrary.mvvm.base

import androidx.compose.ui.unit.Dp

/**
 * 系统栏信息
 */
data class SystemBarsInfo(
    val statusBarHeight: Dp,
    val navigationBarHeight: Dp
)
