package com.evdanex.roadtravel.ui.components.paginglazrycolumn

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/**
 * Each lambda is held once here and shared across compositions. The BoxScope one draws nothing.
 */
internal object ComposableSingletonsPagingLazyColumnKt {
  /**
   * 单例化 Lambda 对象（实际为 @Composable 函数）
   * 默认加载指示器组件
   */
  internal val lambda_1357750103: @Composable () -> Unit = {
        DefaultLoadingItem()
      }


  /**
   * 单例化 Lambda 对象（实际为 @Composable 函数）
   * 刷新指示器的默认占位组件（空实现，不显示任何内容）
   */
  internal val lambda_2123866625: @Composable BoxScope.() -> Unit = {
      }
}
