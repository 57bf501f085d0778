/*
 * Maps each emitted speech recognition state onto the waiting and recording flags. PROCESSING
 * raises the waiting flag and ERROR clears both flags. SUCCESS only logs and leaves the clearing
 * to the result collector once final text arrives. Every other state is logged and otherwise
 * ignored.
 */
package com.evdanex.roadtravel.ui.activities.aichat.components

import androidx.compose.runtime.MutableState

import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.speech.models.SpeechRecognitionState

import kotlinx.coroutines.flow.FlowCollector

/**
 * 语音状态收集器（FlowCollector）。
 *
 * 职责：收集语音识别状态变化，更新"等待结果/录音态"。
 * 处理逻辑：
 * - PROCESSING: 标记等待结果
 * - ERROR: 复位录音与等待状态
 * - SUCCESS: 打印成功日志
 *
 * @param isWaitingForResult 是否等待结果变量
 * @param isRecording 录音状态变量
 */
internal class VoiceStateCollector(
    private val isWaitingForResult: MutableState<Boolean>,
    private val isRecording: MutableState<Boolean>
) : FlowCollector<SpeechRecognitionState> {
    
    override suspend fun emit(value: SpeechRecognitionState) {
        LogManager.d("ChatInputBar", "语音识别状态变化: $value")
        when (value) {
            SpeechRecognitionState.PROCESSING -> {
                LogManager.d("ChatInputBar", "开始处理语音，等待识别结果")
                // The recording flag is left as it is here, so from this collector's side both
                // flags can be true until an error or a final result.
                setWaitingState(isWaitingForResult, true)
            }
            SpeechRecognitionState.ERROR -> {
                LogManager.w("ChatInputBar", "语音识别出错，重置状态")
                // Both flags are cleared together, so neither stays set after a failure.
                setRecordingState(isRecording, false)
                setWaitingState(isWaitingForResult, false)
            }
            SpeechRecognitionState.SUCCESS -> {
                LogManager.d("ChatInputBar", "语音识别成功")
                // 成功时不在这里重置状态，由结果收集器处理
            }
            else -> {
                // 其他状态不处理
            }
        }
    }
}
