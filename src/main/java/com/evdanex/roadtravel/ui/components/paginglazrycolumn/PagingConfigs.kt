/*
 * Preset PagingConfig values, each overriding only the listed fields and keeping the other
 * defaults.
 */
package com.evdanex.roadtravel.ui.components.paginglazrycolumn

/**
 * 预定义的配置类型
 */
object PagingConfigs {
    val Default = PagingConfig()
    
    val RefreshOnly = PagingConfig(
        enableLoadMore = false
    )
    
    val LoadMoreOnly = PagingConfig(
        enablePullRefresh = false
    )
    
    val Static = PagingConfig(
        enablePullRefresh = false,
        enableLoadMore = false
    )
    
    /**
     * Keeps refresh and load more enabled, only hiding their indicators.
     */
    val Minimal = PagingConfig(
        showLoadMoreIndicator = false,
        showRefreshIndicator = false
    )

    val Embedded = PagingConfig(
        refreshIndicatorMode = RefreshIndicatorMode.Embedded
    )
    
    /**
     * Matches Default, since Overlay is already the default indicator mode.
     */
    val Overlay = PagingConfig(
        refreshIndicatorMode = RefreshIndicatorMode.Overlay
    )
}
