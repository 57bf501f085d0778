package com.evdanex.roadtravel.ui.components.paginglazrycolumn

/**
 * 分页配置类
 */
data class PagingConfig(
    /**
     * 启动下拉刷新
     */
    val enablePullRefresh: Boolean = true,
    
    /**
     * 启动加载更多功能
     */
    val enableLoadMore: Boolean = true,
    
    /**
     * 刷新阈值
     * 下拉多少距离触发刷新
     */
    val refreshThreshold: Float = 80f,
    
    /**
     * 是否显示加载更多指示器
     */
    val showLoadMoreIndicator: Boolean = true,
    
    /**
     * 是否显示刷新指示器
     */
    val showRefreshIndicator: Boolean = true,
    
    /**
     * 刷新指示器模式
     */
    val refreshIndicatorMode: RefreshIndicatorMode = RefreshIndicatorMode.Overlay,
    
    /**
     * 是否显示空数据占位符
     */
    val showEmptyPlaceholder: Boolean = true,
    
    /**
     * 是否显示错误重试按钮
     */
    val showRetryOnError: Boolean = true
)
