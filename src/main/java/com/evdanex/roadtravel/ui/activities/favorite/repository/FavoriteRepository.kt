/*
 * Fetches one page of favorite plans through ApiService and returns it as a Resource of
 * FavoriteListData. The request and the unwrapping of its data both run inside the safeApiCall
 * block from BaseRepository, and that block produces the returned Resource.
 */
package com.evdanex.roadtravel.ui.activities.favorite.repository

import com.evdanex.roadtravel.basiclibrary.mvvm.base.BaseRepository
import com.evdanex.roadtravel.basiclibrary.mvvm.state.Resource
import com.evdanex.roadtravel.basiclibrary.network.ApiService
import com.evdanex.roadtravel.ui.activities.favorite.models.FavoriteListData
import javax.inject.Inject

/**
 * 收藏功能仓库
 * 负责处理收藏相关的数据请求
 */
class FavoriteRepository @Inject constructor(
    private val apiService: ApiService
) : BaseRepository() {
    
    companion object {
        private const val TAG = "FavoriteRepository"
    }
    
    /**
     * 获取收藏列表
     * @param page 页码
     * @param pageSize 每页数量
     * @return 收藏列表资源
     */
    suspend fun getFavoriteList(
        page: Int,
        pageSize: Int
    ): Resource<FavoriteListData> {
        return safeApiCall {
            // The page and pageSize values are passed through unchanged, with no range check here.
            val response = apiService.getFavoritePlans(page, pageSize)
            response.getDataOrThrow()
        }
    }
}
