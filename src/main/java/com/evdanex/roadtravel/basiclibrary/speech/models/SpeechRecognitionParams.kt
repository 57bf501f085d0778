package com.evdanex.roadtravel.basiclibrary.speech.models

import kotlinx.serialization.Serializable

/**
 * 语音识别参数配置
 * @property language 指定语种，zh中文/ en英语
 * @property sampleRate 识别语音采样率
 * @property format 音频格式，如pcm（不压缩）、wav（不压缩，pcm编码）、amr（压缩格式）
 * @property channel 单声道默认为1
 * @property devPid 1537 普通话(纯中文识别)（默认）; 1737 英语
 * @property maxSpeechTimeS 最长说话时间，单位秒
 * @property minSpeechTimeS 最少说话时间，单位秒
 * @property vadEndpointTimeout 说完后多久判定为结束，单位毫秒
 * @property vadBeginningTimeout 开始说之前等待多久为静音的超时时间，单位毫秒
 * @property enableVad true 开启vad模式，false 关闭vad模式
 * @property enablePunctuation 是否开启标点  true 开启  false 关闭
 * @property enableNumberConvert 是否开启逆文本（数字转换）  true 开启  false 关闭
 */
@Serializable
data class SpeechRecognitionParams(
    val language: String = "zh", // 指定语种，zh中文/ en英语
    val sampleRate: Int = 16000, // 识别语音采样率
    val format: String = "pcm", // pcm（不压缩）、wav（不压缩，pcm编码）、amr（压缩格式）
    val channel: Int = 1, // 单声道默认为1
    val devPid: Int = 1537, // 1537 普通话(纯中文识别)（默认）; 1737 英语
    val maxSpeechTimeS: Int = 60, // 最长说话时间，单位秒
    val minSpeechTimeS: Int = 1,  // 最少说话时间，单位秒
    val vadEndpointTimeout: Int = 2000, // 说完后多久判定为结束，单位毫秒
    val vadBeginningTimeout: Int = 5000, // 开始说之前等待多久为静音的超时时间，单位毫秒
    val enableVad: Boolean = false, // true 开启vad模式，false 关闭vad模式
    val enablePunctuation: Boolean = true, // 是否开启标点  true 开启  false 关闭
    val enableNumberConvert: Boolean = true // 是否开启逆文本  true 开启  false 关闭
)
