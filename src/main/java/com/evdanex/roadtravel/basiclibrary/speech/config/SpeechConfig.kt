/*
 * Collects the speech feature's compile-time constants in nested objects: SDK credentials and
 * request parameters, AudioRecord settings, temp-file naming, UI timing, logging switches and
 * error codes. As const vals they are inlined where they are used, so callers must be recompiled
 * after a change.
 */
package com.evdanex.roadtravel.basiclibrary.speech.config

/**
 * 语音识别配置
 */
object SpeechConfig {

    /**
     * 百度AI SDK配置
     */
    object BaiduSpeech {
        const val APP_ID = "YOUR_APP_ID"
        const val API_KEY = "YOUR_API_KEY"
        const val SECRET_KEY = "YOUR_SECRET_KEY"

        // SDK必需的额外参数
        const val CUID = "roadtravel_android" // 用户唯一标识
        const val LANGUAGE = "zh" // 语言类型
        const val DEV_PID = 1537 // 识别模型

        // 音频参数
        const val SAMPLE_RATE = 16000 // 采样率
        const val CHANNEL = 1 // 单声道
        const val FORMAT = "pcm" // 音频格式

        // SDK超时配置
        const val TIMEOUT_SOCKET = 60000 // Socket超时时间(ms)
        /**
         * Connecting may take at most 10 s, while the 60000 ms socket timeout above equals the 60
         * s of MAX_SPEECH_TIME_S.
         */
        const val TIMEOUT_CONNECTION = 10000 // 连接超时时间(ms)

        // VAD配置 (Voice Activity Detection)
        const val VAD_ENDPOINT_TIMEOUT = 2000 // 尾端无语音自动切分时间(ms)
        /**
         * After speech, 2000 ms of silence ends a segment, but up to 5000 ms of silence is allowed
         * before any speech starts.
         */
        const val VAD_BEGINNING_TIMEOUT = 5000 // 开始录音后等待说话时间(ms)

        // 录音限制
        const val MIN_SPEECH_TIME_S = 1 // 最短说话时长(秒)
        /**
         * These limits are in seconds while the timeouts are in milliseconds;
         * AudioRecordingState.maxDuration defaults to 60000 ms, the same 60 s.
         */
        const val MAX_SPEECH_TIME_S = 60 // 最长说话时长(秒)
    }

    /**
     * 音频录制配置
     */
    object Recording {
        // AudioRecord配置
        const val AUDIO_SOURCE = android.media.MediaRecorder.AudioSource.MIC
        const val CHANNEL_CONFIG = android.media.AudioFormat.CHANNEL_IN_MONO
        /**
         * 16-bit samples at 16000 Hz on one channel make 32000 bytes per second, so a 60 s
         * recording is 1,920,000 bytes of PCM.
         */
        const val AUDIO_FORMAT = android.media.AudioFormat.ENCODING_PCM_16BIT

        // 缓冲区配置
        const val BUFFER_SIZE_MULTIPLIER = 2 // 使用2倍最小缓冲区大小

        // 文件配置
        const val TEMP_AUDIO_FILE_PREFIX = "speech_temp_"
        /**
         * The .pcm suffix agrees with BaiduSpeech.FORMAT.
         */
        const val TEMP_AUDIO_FILE_SUFFIX = ".pcm"
    }

    /**
     * UI配置
     */
    object UI {
        // 动画时长
        const val ANIMATION_DURATION_MS = 300L
        const val WAVE_ANIMATION_DURATION_MS = 1000L

        // 录音动画
        const val RECORDING_BUTTON_SCALE_PRESSED = 0.95f
        /**
         * A pressed button shrinks to 95% of its normal size.
         */
        const val RECORDING_BUTTON_SCALE_NORMAL = 1.0f

        // 音量波形
        const val VOLUME_UPDATE_INTERVAL_MS = 100L
        /**
         * An interval of 100 ms gives ten volume updates per second.
         */
        const val VOLUME_LEVELS = 10
    }

    /**
     * 日志配置
     */
    object Logging {
        const val TAG = "SpeechRecognition"
        const val ENABLE_DEBUG_LOG = true
        const val LOG_AUDIO_DATA = false // 是否记录音频数据到日志
    }

    /**
     * 错误码配置
     */
    object ErrorCodes {
        const val SUCCESS = 0
        /**
         * Error codes are negative and distinct, so none collides with SUCCESS (0) or with another
         * code.
         */
        const val ERROR_NETWORK = -1001
        const val ERROR_PERMISSION_DENIED = -1002
        const val ERROR_AUDIO_RECORD = -1003
        const val ERROR_RECOGNITION_FAILED = -1004
        const val ERROR_TIMEOUT = -1005
        const val ERROR_INVALID_PARAMS = -1006
        const val ERROR_SDK_NOT_INITIALIZED = -1007
    }
}
