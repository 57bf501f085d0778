package com.evdanex.roadtravel.basiclibrary.speech.models

/**
 * 语音识别状态枚举
 */
enum class SpeechRecognitionState {
    /**
     * 空闲状态
     */
    IDLE,

    /**
     * 初始化中
     */
    INITIALIZING,

    /**
     * 监听中
     */
    LISTENING,

    /**
     * 录音中
     */
    RECORDING,

    /**
     * 处理中
     */
    PROCESSING,

    /**
     * 成功
     */
    SUCCESS,

    /**
     * 错误状态
     */
    ERROR
}
