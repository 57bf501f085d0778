/*
 * Holds a shared default content lambda for the error retry button: the "重试" label in the theme's
 * onError color, drawn in a RowScope.
 */
package com.evdanex.roadtravel.ui.components.paginglazrycolumn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsPagingLoadingStatesKt {
  /**
   * 单例化 Lambda 对象（实际为 @Composable 函数）
   * 错误重试按钮的默认样式
   */
  internal val lambda_314186124: @Composable RowScope.() -> Unit = {
        Text(text = "重试", color = MaterialTheme.colorScheme.onError)
      }
}
