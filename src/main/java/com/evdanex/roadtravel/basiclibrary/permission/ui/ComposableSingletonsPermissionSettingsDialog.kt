package com.evdanex.roadtravel.basiclibrary.permission.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * PermissionSettingsDialog 的可组合单例对象
 * 用于缓存设置对话框中使用的可组合函数
 *
 * 将 Lambda 表达式缓存为单例实例，
 * 避免每次重组时重新创建 Lambda
 *
 * 这些 Lambda 作为按钮的内容槽位使用。
 */
internal object ComposableSingletonsPermissionSettingsDialogKt {
    /**
     * 取消按钮的内容槽位
     *
     * 提供了设置对话框中取消按钮的内容。
     * 该槽位接收 RowScope 作为参数，用于在按钮内部排列内容。
     */
    internal val `lambda$-1961965969`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    /**
     * 前往设置按钮的内容槽位
     *
     * 提供了设置对话框中"前往设置"按钮的内容。
     * 该槽位接收 RowScope 作为参数，用于在按钮内部排列内容。
     */
    internal val `lambda$786688049`: @Composable RowScope.() -> Unit = {
        Text("前往设置")
    }
}
