package com.evdanex.roadtravel.basiclibrary.speech.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Object that holds composable lambda expressions for [SpeechRecognitionDialog].
 */
@Suppress("ktlint:standard:function-naming")
object ComposableSingletonsSpeechRecognitionDialogKt {
    /**
     * Lambda -626648541: Used in SpeechRecognitionDialog for the "Cancel" button text.
     */
    internal val `lambda$-626648541`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "取消"
            )
        }

    /**
     * Lambda -1769401602: Used in SpeechRecognitionDialog for the "Restart" button text.
     */
    internal val `lambda$-1769401602`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "重新开始"
            )
        }
}
