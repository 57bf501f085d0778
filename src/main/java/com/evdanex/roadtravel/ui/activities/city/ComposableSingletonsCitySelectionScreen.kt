/*
 * Holds fixed composable pieces for a city search screen: a muted placeholder text, search and
 * clear icons tinted in the same muted colour, and a retry label. Each is stored once as a
 * property of a singleton object, so the same lambda instance is reused wherever it is passed.
 */
package com.evdanex.roadtravel.ui.activities.city

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsCitySelectionScreen {
  /**
   * Uses onSurfaceVariant rather than the default text colour, so the hint looks muted next to
   * entered text.
   */
  val `lambda-1`: @Composable () -> Unit = { Text(text = "搜索城市名称或拼音", color =
      MaterialTheme.colorScheme.onSurfaceVariant) }

  val `lambda-2`: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Search, contentDescription
      = "搜索", tint = MaterialTheme.colorScheme.onSurfaceVariant) }

  val `lambda-3`: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Clear, contentDescription
      = "清空", tint = MaterialTheme.colorScheme.onSurfaceVariant) }

  /**
   * The RowScope receiver means this can only fill a content slot whose lambda runs inside a row.
   */
  val `lambda-4`: @Composable RowScope.() -> Unit = @Composable { Text(text = "重试") }
}
