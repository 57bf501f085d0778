/*
 * Two bottom-bar tabs, each pairing a navigation route, title and icon name.
 */
package com.evdanex.roadtravel.ui.activities.main

/**
 * 底部导航项
 */
enum class BottomNavItem(val route: String, val title: String, val iconRes: String) {
    HOME("home", "首页", "home"),
    PROFILE("profile", "我的", "person")
}
