/*
 * Closed set of recognition events: signals without arguments are singleton objects compared by
 * identity, while results, errors and volume carry data and compare by value, so a when over an
 * event can be exhaustive without else.
 */
package com.evdanex.roadtravel.basiclibrary.speech.models

/**
 * 语音识别事件
 */
sealed class SpeechRecognitionEvent {
    object StartListening : SpeechRecognitionEvent()
    object StopListening : SpeechRecognitionEvent()
    object StartRecording : SpeechRecognitionEvent()
    object StopRecording : SpeechRecognitionEvent()
    data class PartialResult(val text: String) : SpeechRecognitionEvent()
    data class FinalResult(val result: SpeechRecognitionResult) : SpeechRecognitionEvent()
    data class Error(val error: SpeechRecognitionError) : SpeechRecognitionEvent()
    data class VolumeChanged(val volume: Float) : SpeechRecognitionEvent()
    object Reset : SpeechRecognitionEvent()
}
