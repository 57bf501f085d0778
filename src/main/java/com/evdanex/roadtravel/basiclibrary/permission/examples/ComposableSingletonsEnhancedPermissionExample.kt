/*
 * Holds fixed button labels as shared row-scoped composable lambdas, each rendering a single Text,
 * so one instance can be passed as button content rather than a new lambda being built each time
 * the content is needed.
 */
package com.evdanex.roadtravel.basiclibrary.permission.examples

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsEnhancedPermissionExampleKt {
    internal val `lambda$488812660`: @Composable RowScope.() -> Unit = {
        Text("关闭")
    }

    internal val `lambda$_237389074`: @Composable RowScope.() -> Unit = {
        Text("申请位置权限")
    }

    /**
     * Three separate lambdas render the same clear-denial-history text, so changing that label
     * means editing all three.
     */
    internal val `lambda$1606299436`: @Composable RowScope.() -> Unit = {
        Text("清除拒绝历史")
    }

    internal val `lambda$_613525326`: @Composable RowScope.() -> Unit = {
        Text("申请存储权限")
    }

    internal val `lambda$_1523882828`: @Composable RowScope.() -> Unit = {
        Text("清除拒绝历史")
    }

    internal val `lambda$_1406710722`: @Composable RowScope.() -> Unit = {
        Text("申请相机权限")
    }

    internal val `lambda$_327698436`: @Composable RowScope.() -> Unit = {
        Text("清除拒绝历史")
    }
}
