/*
 * Asks Paging to reload the given LazyPagingItems; the new data arrives later through their load
 * state.
 */
package com.evdanex.roadtravel.ui.components.paginglazrycolumn

import androidx.paging.compose.LazyPagingItems

// 刷新Paging数据
@Suppress("unused")
internal suspend fun refreshPagingItems(pagingItems: LazyPagingItems<*>) {
    pagingItems.refresh()
}
