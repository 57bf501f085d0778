package com.evdanex.roadtravel.ui.activities.main

/**
 * 主页面UI状态
 * 包含首页相关的UI状态信息
 */
data class MainUiState(
    val isInitialized: Boolean = false,
    val cityName: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val currentPage: String = "home",
    val customTitle: String = "",
    val isPageLoading: Boolean = false,
    val lastAction: String = ""
)
