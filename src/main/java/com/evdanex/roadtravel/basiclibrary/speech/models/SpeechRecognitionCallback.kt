package com.evdanex.roadtravel.basiclibrary.speech.models

/**
 * 语音识别回调接口
 */
interface SpeechRecognitionCallback {
    /**
     * 开始录音
     */
    fun onStartRecording() {}

    /**
     * 停止录音
     */
    fun onStopRecording() {}

    /**
     * 实时识别结果
     */
    fun onPartialResult(text: String) {}

    /**
     * 最终识别结果
     */
    fun onFinalResult(result: SpeechRecognitionResult) {}

    /**
     * 识别错误
     */
    fun onError(error: SpeechRecognitionError) {}

    /**
     * 音量变化
     */
    fun onVolumeChanged(volume: Float) {}

    /**
     * 状态变化
     */
    fun onStateChanged(state: SpeechRecognitionState) {}
}
