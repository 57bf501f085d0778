package com.evdanex.roadtravel.basiclibrary.mvvm.state

/**
 * 一次性导航事件
 */
sealed class NavigationEvent {
    /**
     * 返回上一页
     */
    data object Back : NavigationEvent()

    /**
     * 导航到路由
     */
    data class ToRoute(val route: String) : NavigationEvent()

    /**
     * 导航到Activity（完整类名）
     */
    data class ToActivity(
        val className: String,
        val params: Map<String, Any?> = emptyMap()
    ) : NavigationEvent()
}
