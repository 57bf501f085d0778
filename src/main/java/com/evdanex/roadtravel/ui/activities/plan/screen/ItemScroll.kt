/*
 * Callable that animates a lazy list to one item while leaving room above it for a sticky tab.
 */
package com.evdanex.roadtravel.ui.activities.plan.screen

import androidx.compose.foundation.lazy.LazyListState

private class ItemScroll {
  private val listState: LazyListState
  private val targetIndex: Int
  private val stickyTabHeightPx: Int

  constructor(
    listState: LazyListState,
    targetIndex: Int,
    stickyTabHeightPx: Int)
    : super() {
    this.listState = listState
    this.targetIndex = targetIndex
    this.stickyTabHeightPx = stickyTabHeightPx
  }

  suspend operator fun invoke() {
    // The negative offset lowers where the item stops: with 120px, its top lands 120px below the
    // list top, just under the tab.
    listState.animateScrollToItem(targetIndex, -stickyTabHeightPx)
  }
}
