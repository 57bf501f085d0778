/*
 * Holds three composable lambdas as object fields so the same instances are reused: the RowScope
 * ones each show a 返回 (back) Text, and lambda-2 draws nothing.
 */
package com.evdanex.roadtravel.basiclibrary.navigation.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint")
object ComposableSingletonsAppNavigation {
    internal val `lambda-1`: @Composable RowScope.() -> Unit =
        {
            Text(text = "返回")
        }
    internal val `lambda-2`: @Composable () -> Unit = { }
    internal val `lambda-3`: @Composable RowScope.() -> Unit =
        {
            Text(text = "返回")
        }
}
