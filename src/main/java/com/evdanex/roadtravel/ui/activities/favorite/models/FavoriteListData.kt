package com.evdanex.roadtravel.ui.activities.favorite.models

/**
 * 收藏列表数据模型
 */
data class FavoriteListData(
    /**
     * 列表总数
     */
    val total: Int,
    
    /**
     * 列表项
     */
    val list: List<FavoriteListItem>
)
