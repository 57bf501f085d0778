/*
 * Adapts a page-numbered loader to Paging's PagingSource: subclasses implement loadData, load maps
 * its result to Paging's Page or Error, and getRefreshKey picks the page to reload near the scroll
 * position.
 */
package com.evdanex.roadtravel.ui.components.paginglazrycolumn

import androidx.paging.PagingSource
import androidx.paging.PagingState

/**
 * 基础的分页 PagingSource
 * 提供默认实现，简化分页数据源的创建
 */
abstract class BasePagingSource<T : Any> : PagingSource<Int, T>() {
    
    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, T> {
        return try {
            // A null key marks the first load, so paging starts at page 1.
            val page = params.key ?: 1
            val pageSize = params.loadSize
            
            // Anything loadData throws also becomes LoadResult.Error; hasMore false yields a null
            // nextKey, ending paging.
            val result = loadData(page, pageSize)
            
            when (result) {
                is SimpleLoadResult.Success -> LoadResult.Page(
                    data = result.data,
                    prevKey = if (page == 1) null else page - 1,
                    nextKey = if (result.hasMore) page + 1 else null
                )
                is SimpleLoadResult.Error -> LoadResult.Error(result.exception)
            }
        } catch (e: Exception) {
            LoadResult.Error(e)
        }
    }
    
    /**
     * 加载数据的具体实现
     * @param page 页码
     * @param pageSize 页面大小
     * @return 简化的 LoadResult【成功或失败】
     */
    abstract suspend fun loadData(page: Int, pageSize: Int): SimpleLoadResult<T>
    
    override fun getRefreshKey(state: PagingState<Int, T>): Int? {
        // Anchor in page 3 (prevKey 2) gives 2+1 = 3; in page 1 (prevKey null, nextKey 2) gives
        // 2-1 = 1.
        return state.anchorPosition?.let { anchorPosition ->
            state.closestPageToPosition(anchorPosition)?.prevKey?.plus(1)
                ?: state.closestPageToPosition(anchorPosition)?.nextKey?.minus(1)
        }
    }
    
    /**
     * 高度简化的 LoadResult
     */
    sealed class SimpleLoadResult<T> {
        data class Success<T>(
            val data: List<T>,
            val hasMore: Boolean = true
        ) : SimpleLoadResult<T>()
        
        data class Error<T>(val exception: Throwable) : SimpleLoadResult<T>()
    }
}
