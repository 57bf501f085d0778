/*
 * Collects navigation events for a NavHostController, sending NavigateToTab to
 * handleProgrammaticNavigation and ignoring every other event.
 */
package com.evdanex.roadtravel.ui.activities.main

import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

private class MainScreenNavigationCollector(
    private val navController: NavHostController
) : FlowCollector<NavigationEvent> {
    override suspend fun emit(value: NavigationEvent) {
        when (value) {
            is NavigationEvent.NavigateToTab -> {
                // 使用统一的导航处理函数
                handleProgrammaticNavigation(navController, value.tab)
            }
            else -> {} // 其他事件在Activity中处理
        }
    }
}
