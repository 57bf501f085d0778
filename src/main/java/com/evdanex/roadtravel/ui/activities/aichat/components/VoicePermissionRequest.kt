/*
 * Decides how the chat input enters voice mode. When the speech manager already reports record
 * permission, the voice-mode flag is set to true at once; otherwise a permission request is
 * started and awaited. The function suspends during that request, so it must be called from a
 * coroutine.
 */
package com.evdanex.roadtravel.ui.activities.aichat.components

import androidx.compose.runtime.MutableState

import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.permission.compose.EnhancedPermissionRequesterState
import com.evdanex.roadtravel.basiclibrary.speech.core.SpeechRecognitionManager

/**
 * 语音权限请求助手：
 * - 先检查录音权限是否已授予；
 * - 已授予则直接切换到语音模式；
 * - 否则发起权限申请。
 *
 * @param speechManager 语音识别管理器
 * @param permissionState 权限请求状态
 * @param isVoiceMode 切换到语音模式的状态变量
 */
internal suspend fun requestVoicePermission(
    speechManager: SpeechRecognitionManager,
    permissionState: EnhancedPermissionRequesterState,
    isVoiceMode: MutableState<Boolean>
) {
    if (speechManager.hasRecordPermission()) {
        LogManager.d("ChatInputBar", "检查录音权限状态: true")
        LogManager.d("ChatInputBar", "已有录音权限，直接切换到语音模式")
        setVoiceMode(isVoiceMode, true)
    } else {
        LogManager.d("ChatInputBar", "检查录音权限状态: false")
        LogManager.d("ChatInputBar", "开始申请录音权限")
        // On this branch isVoiceMode is never written, whatever the outcome; the returned result
        // is only logged.
        val result = permissionState.requestPermissions()
        LogManager.d("ChatInputBar", "权限申请结果: $result")
    }
}
