package com.evdanex.roadtravel.basiclibrary.speech.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Object that holds composable lambda expressions for [SimpleSpeechDialog].
 */
@Suppress("ktlint:standard:function-naming")
object ComposableSingletonsSimpleSpeechDialogKt {
    /**
     * Lambda -1255577385: Used in SimpleSpeechDialog for the "Cancel" button text.
     */
    internal val `lambda$-1255577385`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "取消"
            )
        }

    /**
     * Lambda 256485234: Used in SimpleSpeechDialog for the "Restart" button text.
     */
    internal val `lambda$256485234`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "重新开始"
            )
        }
}
