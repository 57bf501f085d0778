/*
 * Loads one page of favorites from FavoriteRepository for BasePagingSource, returning the page's
 * items with a has-more flag on success. A failed response and any thrown Exception both become
 * SimpleLoadResult.Error, so loadData reports failures as values instead of throwing.
 */
package com.evdanex.roadtravel.ui.activities.favorite

import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.ui.activities.favorite.models.FavoriteListItem
import com.evdanex.roadtravel.ui.activities.favorite.repository.FavoriteRepository
import com.evdanex.roadtravel.ui.components.paginglazrycolumn.BasePagingSource
import javax.inject.Inject

/**
 * 收藏列表分页数据源
 * 使用 BasePagingSource 统一处理分页加载逻辑
 */
class FavoritePagingSource @Inject constructor(
    private val favoriteRepository: FavoriteRepository
) : BasePagingSource<FavoriteListItem>() {

    override suspend fun loadData(
        page: Int, 
        pageSize: Int
    ): SimpleLoadResult<FavoriteListItem> {
        return try {
            LogManager.d(TAG, "加载收藏列表数据: page=$page, pageSize=$pageSize")
            
            val response = favoriteRepository.getFavoriteList(page, pageSize)
            
            if (response.isSuccess()) {
                val data = response.getDataOrNull()!!
                // More pages exist only if this page is full and page times pageSize is still
                // below total; for example, page 2 of size 20 with 20 items gives true when total
                // is 45 (40 < 45) but false when total is 40.
                val items = data.list
                
                // 判断是否还有更多数据
                val hasMore = items.size >= pageSize && (page * pageSize) < data.total
                
                LogManager.d(TAG, "加载成功: 获取到${items.size}条数据, hasMore=$hasMore, total=${data.total}")
                
                SimpleLoadResult.Success(items, hasMore)
            } else {
                // An empty error message is replaced with a default text, so the Error result
                // never carries an empty message.
                val errorMessage = response.getErrorMessage().ifEmpty { "加载失败" }
                LogManager.e(TAG, "加载失败: $errorMessage")
                SimpleLoadResult.Error(Exception(errorMessage))
            }
        } catch (exception: Exception) {
            LogManager.e(TAG, "加载收藏列表异常", exception)
            SimpleLoadResult.Error(exception)
        }
    }
    
    companion object {
        private const val TAG = "FavoritePagingSource"
        // 标准分页大小
        private const val PAGE_SIZE = 20
    }
}
