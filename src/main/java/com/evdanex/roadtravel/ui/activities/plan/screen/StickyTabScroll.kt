/*
 * Animates a lazy list to one item, leaving room above it for the sticky tab only when the flag
 * captured at construction says the tab is shown.
 */
package com.evdanex.roadtravel.ui.activities.plan.screen

import androidx.compose.foundation.lazy.LazyListState

internal class StickyTabScroll {
  private val shouldShowStickyTab: Boolean
  private val listState: LazyListState
  private val targetIndex: Int
  private val stickyTabHeightPx: Int

  constructor(
    shouldShowStickyTab: Boolean,
    listState: LazyListState,
    targetIndex: Int,
    stickyTabHeightPx: Int)
    : super() {
    this.shouldShowStickyTab = shouldShowStickyTab
    this.listState = listState
    this.targetIndex = targetIndex
    this.stickyTabHeightPx = stickyTabHeightPx
  }

  suspend operator fun invoke() {
    // The negative offset lowers where the item stops: with 96px, its top lands 96px below the
    // list top.
    if (shouldShowStickyTab) {
      listState.animateScrollToItem(
        targetIndex,
        -stickyTabHeightPx
      )
    } else {
      // With no tab, the item lines up flush with the list top.
      listState.animateScrollToItem(targetIndex, 0)
    }
  }
}
