package com.evdanex.roadtravel.basiclibrary.speech.models

import kotlinx.serialization.Serializable

/**
 * 语音识别结果数据类
 */
@Serializable
data class SpeechRecognitionResult(
    val text: String = "",
    val confidence: Float = 0f,
    val isFinal: Boolean = false,
    val timestamp: Long = System.currentTimeMillis(),
    val duration: Long = 0,
    val errorCode: Int = 0,
    val errorMessage: String = ""
) {
    /**
     * 是否为有效结果
     */
    fun isSuccess(): Boolean = errorCode == 0 && text.isNotEmpty()

    /**
     * 是否有错误
     */
    val hasError: Boolean
        get() = errorCode != 0
}
