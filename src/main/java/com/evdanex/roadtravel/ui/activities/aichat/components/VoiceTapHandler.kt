/*
 * Binds press and release on the voice button to the speech manager. On press it launches a
 * coroutine that starts recording, with a callback that sets the recording flag. It then suspends
 * until the finger lifts or the gesture is cancelled, and afterwards launches another coroutine
 * that stops recording and clears the flag.
 */
package com.evdanex.roadtravel.ui.activities.aichat.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.evdanex.roadtravel.basiclibrary.speech.core.SpeechRecognitionManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 语音按钮按压/抬起手势处理器。
 *
 * 行为：
 * - 按下：启动识别并标记录音中
 * - 抬起或取消：停止识别并复位录音态
 *
 * @param coroutineScope 协程作用域
 * @param speechManager 语音识别管理器
 * @param isRecording 录音状态变量
 */
internal class VoiceTapHandler(
    private val coroutineScope: CoroutineScope,
    private val speechManager: SpeechRecognitionManager,
    private val isRecording: MutableState<Boolean>
) : PointerInputEventHandler {

    /**
     * 按下/抬起手势绑定入口。
     */
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onPress = {
                coroutineScope.launch {
                    startRecording(speechManager) { setRecordingState(isRecording, true) }
                }
                tryAwaitRelease()
                coroutineScope.launch {
                    // The Boolean from tryAwaitRelease is not checked, so a cancelled press stops
                    // recording the same way as a normal release.
                    stopRecording(speechManager) { setRecordingState(isRecording, false) }
                }
            }
        )
    }
}
