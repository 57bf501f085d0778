/*
 * Describes a failed recognition with a numeric code, a message, an optional cause and its
 * creation time. Each flag compares code with SpeechConfig.ErrorCodes, so at most one is true, and
 * ERROR_INVALID_PARAMS or ERROR_SDK_NOT_INITIALIZED set none.
 */
package com.evdanex.roadtravel.basiclibrary.speech.models

import com.evdanex.roadtravel.basiclibrary.speech.config.SpeechConfig

data class SpeechRecognitionError(
    val code: Int,
    val message: String,
    val cause: Throwable? = null,
    val timestamp: Long = System.currentTimeMillis()
) {
    val isNetworkError: Boolean get() = code == SpeechConfig.ErrorCodes.ERROR_NETWORK
    val isPermissionError: Boolean get() = code == SpeechConfig.ErrorCodes.ERROR_PERMISSION_DENIED
    val isAudioError: Boolean get() = code == SpeechConfig.ErrorCodes.ERROR_AUDIO_RECORD
    val isRecognitionError: Boolean get() = code == SpeechConfig.ErrorCodes.ERROR_RECOGNITION_FAILED
    val isTimeoutError: Boolean get() = code == SpeechConfig.ErrorCodes.ERROR_TIMEOUT
}
