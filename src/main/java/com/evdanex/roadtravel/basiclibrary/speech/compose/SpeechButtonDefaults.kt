package com.evdanex.roadtravel.basiclibrary.speech.compose

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Default parameters for the speech button.
 */
object SpeechButtonDefaults {
    /**
     * Creates a [SpeechButtonColors] with the default color palette.
     *
     * @param idleColor Base color for the button in its idle state.
     * @param listeningColor Color shown when the mic is ready.
     * @param recordingColor Color shown during active recording (usually Red).
     * @param processingColor Color shown during processing.
     * @param successColor Color shown on successful recognition.
     * @param errorColor Color shown if an error occurs.
     * @param contentColor Content color for icons/text inside the button.
     * @return A [SpeechButtonColors] instance.
     */
    @Composable
    fun colors(
        idleColor: Color = MaterialTheme.colorScheme.primary,
        listeningColor: Color = MaterialTheme.colorScheme.primary,
        recordingColor: Color = Color(0xFFE53E3E),
        processingColor: Color = MaterialTheme.colorScheme.secondary,
        successColor: Color = Color(0xFF38A169),
        errorColor: Color = MaterialTheme.colorScheme.error,
        contentColor: Color = Color.White
    ) = SpeechButtonColors(
        idleColor = idleColor,
        listeningColor = listeningColor,
        recordingColor = recordingColor,
        processingColor = processingColor,
        successColor = successColor,
        errorColor = errorColor,
        contentColor = contentColor
    )
}
