package com.evdanex.roadtravel.ui.fragments.home.components

import androidx.compose.foundation.pager.PagerState
import com.evdanex.roadtravel.ui.fragments.home.models.Banner
import kotlinx.coroutines.delay

/**
 * 自动轮播函数（非组合函数）
 * 读取 pagerState 的 currentPage 计算下一页
 *
 * 由于 delay() 是 suspend 函数，需要用协程来调用
 */
suspend fun autoScrollBanners(
    displayBanners: List<Banner>,
    autoScrollDuration: Long,
    pagerState: PagerState
) {
    // Runs one wait-then-scroll step per call, so the caller has to repeat it. A size of 0 would
    // make the modulo divide by zero, and a single banner has nowhere to go, so both skip the
    // delay and the scroll. Example: 3 banners on page 2 gives (2 + 1) % 3 = 0, wrapping back to
    // the first.
    if (displayBanners.size > 1) {
        // 等待自动轮播间隔时间
        delay(autoScrollDuration)
        // 获取当前的 currentPage，循环到下一页
        val nextPage = (pagerState.currentPage + 1) % displayBanners.size
        // 滚动到下一页
        pagerState.animateScrollToPage(nextPage)
    }
}
