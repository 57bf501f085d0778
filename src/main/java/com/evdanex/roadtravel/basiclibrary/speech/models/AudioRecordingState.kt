/*
 * Immutable recording snapshot whose progress is duration over maxDuration, clamped to 0..1, or 0
 * when maxDuration is not positive.
 */
package com.evdanex.roadtravel.basiclibrary.speech.models

import kotlin.ranges.coerceIn

data class AudioRecordingState(
    val isRecording: Boolean = false,
    val duration: Long = 0L,
    val volume: Float = 0f,
    val maxDuration: Long = 60000L, // 60秒最大录制时长
    val filePath: String = ""
) {
    val progress: Float
        get() = if (maxDuration > 0) (duration.toFloat() / maxDuration).coerceIn(0f, 1f) else 0f

    /**
     * The check is strictly above 0.9, so 54000 of 60000 ms is not yet near the limit.
     */
    val isNearMaxDuration: Boolean
        get() = progress > 0.9f
}
