/*
 * Holds two shared row-scoped composable lambdas, a close label and a request-permission label,
 * each rendering a single Text for use as button content.
 */
package com.evdanex.roadtravel.basiclibrary.permission.examples

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsPermissionOverlayTestScreenKt {
    internal val `lambda$_174243014`: @Composable RowScope.() -> Unit = {
        Text("关闭")
    }

    internal val `lambda$1384220411`: @Composable RowScope.() -> Unit = {
        Text("申请权限")
    }
}
