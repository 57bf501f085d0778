/*
 * Holds the cleanup that a Compose DisposableEffect runs, which resets the speech manager, and
 * small setters that write a Boolean into a MutableState. The permission helper, both collectors
 * and the tap handler change their voice flags through these setters.
 */
package com.evdanex.roadtravel.ui.activities.aichat.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.speech.core.SpeechRecognitionManager

/**
 * 语音识别销毁逻辑。
 *
 * 在组件销毁时重置语音识别状态。
 *
 * @param speechManager 语音识别管理器
 */
class VoiceRecognitionDisposable(private val speechManager: SpeechRecognitionManager) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change, and reset runs on
     * the speech manager at that moment.
     */
    override fun dispose() {
        LogManager.d("ChatInputBar", "组件销毁，重置语音识别状态")
        speechManager.reset()
    }
}

// ==================== 辅助函数 ====================

/**
 * 设置录音状态
 */
internal fun setRecordingState(isRecording: MutableState<Boolean>, value: Boolean) {
    // Writing the value makes composables that read this state recompose.
    isRecording.value = value
}

/**
 * 设置等待结果状态
 */
internal fun setWaitingState(isWaitingForResult: MutableState<Boolean>, value: Boolean) {
    isWaitingForResult.value = value
}

/**
 * 设置语音模式
 */
internal fun setVoiceMode(isVoiceMode: MutableState<Boolean>, value: Boolean) {
    isVoiceMode.value = value
}
