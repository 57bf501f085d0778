package com.evdanex.roadtravel.basiclibrary.speech.compose

import androidx.compose.ui.graphics.Color

/**
 * Represents the color configuration for the [SpeechButton] in various states.
 */
data class SpeechButtonColors(
    /** Color used when the button is in an idle state */
    val idleColor: Color,
    /** Color used when preparing to listen */
    val listeningColor: Color,
    /** Color used during active voice recording */
    val recordingColor: Color,
    /** Color used during speech recognition processing */
    val processingColor: Color,
    /** Color used when recognition is successful */
    val successColor: Color,
    /** Color used when an error occurs */
    val errorColor: Color,
    /** Color used for the content (icon/text) inside the button */
    val contentColor: Color
)
