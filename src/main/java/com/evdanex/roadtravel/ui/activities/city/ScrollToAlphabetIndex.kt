/*
 * Scrolls the city list to the row for a given letter, using the index from
 * calculateSimpleAlphabetIndex with a location section always assumed. Nearby targets are animated
 * and distant ones are jumped to directly. A failed scroll falls back to an instant jump.
 */
package com.evdanex.roadtravel.ui.activities.city

import androidx.compose.foundation.lazy.LazyListState
import com.evdanex.roadtravel.ui.activities.city.models.CityItemData
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.abs

/**
 * 跳转到指定字母索引
 */
internal suspend fun scrollToAlphabetIndex(
    alphabet: String,
    listState: LazyListState,
    groupedCities: Map<String, List<CityItemData>>,
    selectedCity: CityItemData?,
    hotCities: List<CityItemData>
) {
    val targetIndex = calculateSimpleAlphabetIndex(
        groupedCities = groupedCities,
        targetAlphabet = alphabet,
        selectedCity = selectedCity,
        hasLocationSection = true,
        hotCities = hotCities
    )

    // A negative index is ignored, leaving the list where it is.
    if (targetIndex >= 0) {
        // 计算当前可见项和目标索引的差值
        val firstVisibleIndex = listState.firstVisibleItemIndex
        // Example: if the first visible item is 10, a target of 12 gives a distance of 2 and an
        // animated scroll, while a target of 14 gives 4 and an instant jump.
        val distance = abs(targetIndex - firstVisibleIndex)

        try {
            // 如果距离较近（差值 <= 2），使用平滑滚动
            // 如果距离较远（差值 > 2），使用即时滚动
            if (distance <= 2) {
                listState.animateScrollToItem(targetIndex)
            } else {
                // 即时滚动，确保目标项可见
                listState.scrollToItem(targetIndex)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of falling into the generic
            // fallback below.
            throw e
        } catch (e: Exception) {
            // 如果滚动失败，回退到即时滚动
            listState.scrollToItem(targetIndex)
        }
    }
}
