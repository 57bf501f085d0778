/*
 * Sealed navigation signals: exit the app, switch to a bottom tab, or show an exit toast.
 */
package com.evdanex.roadtravel.ui.activities.main

/**
 * 导航事件
 * 用于ViewModel和Activity之间的通信
 */
sealed class NavigationEvent {
    object ExitApp : NavigationEvent()
    data class NavigateToTab(val tab: BottomNavItem) : NavigationEvent()
    object ShowExitToast : NavigationEvent()
}
