package com.evdanex.roadtravel.basiclibrary.permission.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * PermissionIndicator 的可组合单例对象
 * 用于缓存权限指示器中使用的可组合函数
 *
 * 将 Lambda 表达式缓存为单例实例，
 * 避免每次重组时重新创建 Lambda
 */
internal object ComposableSingletonsPermissionIndicatorKt {
    /**
     * 重新申请按钮的内容槽位
     *
     * 提供了权限指示器中重新申请按钮的内容，显示"重新申请"文本。
     * 该槽位接收 RowScope 作为参数，用于在按钮内部排列内容。
     */
    internal val `lambda$1393006577`: @Composable RowScope.() -> Unit = {
        Text("重新申请")
    }
}
