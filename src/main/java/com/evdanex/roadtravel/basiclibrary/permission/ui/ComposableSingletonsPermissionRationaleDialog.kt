package com.evdanex.roadtravel.basiclibrary.permission.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * PermissionRationaleDialog 的可组合单例对象
 * 用于缓存权限说明对话框中使用的可组合函数
 *
 * 将 Lambda 表达式缓存为单例实例，
 * 避免每次重组时重新创建 Lambda
 */
internal object ComposableSingletonsPermissionRationaleDialogKt {
    /**
     * 取消按钮的内容槽位
     */
    internal val `lambda$1068698865`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    /**
     * 确认按钮的内容槽位
     */
    internal val `lambda$1120323123`: @Composable RowScope.() -> Unit = {
        Text("确定")
    }
}
