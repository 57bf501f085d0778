package com.evdanex.roadtravel.basiclibrary.permission.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * PermissionDenialDialog 的可组合单例对象
 *
 * 用于存储 PermissionDenialDialog 组件中使用的可组合函数。
 * 使用单例模式避免重复创建对象，提高性能。
 */
internal object ComposableSingletonsPermissionDenialDialogKt {
    /** 前往设置按钮的可组合函数 */
    internal val `lambda$512224270`: @Composable RowScope.() -> Unit = {
        Text(
            "前往设置",
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyLarge,
        )
    }

    /** 取消按钮的可组合函数 */
    internal val `lambda$-273552989`: @Composable RowScope.() -> Unit = {
        Text(
            "取消",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    /** 重新申请按钮的可组合函数 */
    internal val `lambda$-523251606`: @Composable RowScope.() -> Unit = {
        Text(
            "重新申请",
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
