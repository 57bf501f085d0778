package com.evdanex.roadtravel.ui.activities.favorite

import com.evdanex.roadtravel.ui.activities.favorite.models.FavoriteListData

/**
 * 收藏行程UI状态
 */
data class FavoritePlansUiState(
    /** 是否正在加载 */
    val isLoading: Boolean = false,
    /** 收藏数据 */
    val favoriteData: FavoriteListData? = null,
    /** 错误信息 */
    val error: String? = null
)
