/*
 * Consumes the speech manager's result flow and passes only final, successful, non-empty text to
 * onVoiceInput. After handing the text over, it clears the recording and waiting flags and resets
 * the speech manager. Any other result changes no state.
 */
package com.evdanex.roadtravel.ui.activities.aichat.components

import androidx.compose.runtime.MutableState

import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.speech.core.SpeechRecognitionManager
import com.evdanex.roadtravel.basiclibrary.speech.models.SpeechRecognitionResult

import kotlinx.coroutines.flow.FlowCollector

/**
 * 语音识别结果收集器（FlowCollector）。
 *
 * 职责：在组件内将 [SpeechRecognitionResult] 流的最终结果收集出来并回调上层。
 *
 * @param onVoiceInput 收到最终结果后的回调
 * @param speechManager 语音识别管理器，用于重置
 * @param isRecording 录音状态变量
 * @param isWaitingForResult 是否等待结果变量
 */
internal class VoiceResultCollector(
    private val onVoiceInput: (String) -> Unit,
    private val speechManager: SpeechRecognitionManager,
    private val isRecording: MutableState<Boolean>,
    private val isWaitingForResult: MutableState<Boolean>
) : FlowCollector<SpeechRecognitionResult> {
    
    override suspend fun emit(value: SpeechRecognitionResult) {
        // All three checks must pass: for example, a non-final partial text or a final success
        // with empty text is ignored and the flags keep their values.
        if (value.isSuccess() && value.isFinal && value.text.isNotEmpty()) {
            LogManager.d("ChatInputBar", "收到语音识别结果: ${value.text}")
            onVoiceInput(value.text)
            // 停止录音状态
            setRecordingState(isRecording, false)
            setWaitingState(isWaitingForResult, false)
            // 重置语音识别状态，避免重复消费结果
            speechManager.reset()
            LogManager.d("ChatInputBar", "已重置语音识别状态，避免重复消费结果")
        }
    }
}
