/*
 * Maps a section name to a fixed list position and animates the list to it, with an instant scroll
 * as the fallback. The positions depend only on whether a city is selected. With one selected,
 * LOCATION is 1 and HOT is 2; without, they are 0 and 1. Any other name goes to 0.
 */
package com.evdanex.roadtravel.ui.activities.city

import androidx.compose.foundation.lazy.LazyListState
import kotlin.coroutines.cancellation.CancellationException
import com.evdanex.roadtravel.ui.activities.city.models.CityItemData

/**
 * 跳转到指定区域索引
 */
internal suspend fun scrollToSectionIndex(
    section: String,
    listState: LazyListState,
    selectedCity: CityItemData?
) {
    val targetIndex = when (section) {
        "LOCATION" -> {
            // 定位信息section的索引（如果有已选择城市则为1，否则为0）
            if (selectedCity != null) 1 else 0
        }
        "HOT" -> {
            // 热门城市section的索引
            val locationIndex = if (selectedCity != null) 1 else 0
            locationIndex + 1
        }
        else -> 0
    }

    try {
        // 使用动画滚动提供更好的用户体验
        listState.animateScrollToItem(targetIndex)
    } catch (e: CancellationException) {
        // Rethrown so the caller's cancellation is not swallowed by the fallback scroll.
        throw e
    } catch (e: Exception) {
        // 如果动画滚动失败，回退到即时滚动
        listState.scrollToItem(targetIndex)
    }
}
