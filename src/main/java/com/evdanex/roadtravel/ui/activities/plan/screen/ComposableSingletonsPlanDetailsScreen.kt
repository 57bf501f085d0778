/*
 * Holds one reusable lazy-list item lambda that draws only a fixed-height spacer, so the same
 * instance can be shared across compositions.
 */
package com.evdanex.roadtravel.ui.activities.plan.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsPlanDetailsScreen {
  // List item that adds a 24dp vertical gap
  @JvmField
  val lambda: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(24.dp))
      }
}
