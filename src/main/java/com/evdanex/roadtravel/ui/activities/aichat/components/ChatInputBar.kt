/*
 * Renders a chat input card that switches between a typed-text row and a hold-to-talk voice row,
 * sending typed text through onSendMessage and final speech results through onVoiceInput.
 * ChatInputBar holds three flags: isVoiceMode, isRecording and isProcessing. Two effects that
 * collect the shared SpeechRecognitionManager's result and state flows keep these flags in step
 * with the manager. In voice mode, a press on the card launches startRecording, waits for release
 * and for that start coroutine to finish, then calls stopRecording. A separate effect clears the
 * flags if isProcessing stays set for ten seconds. Entering voice mode goes through the
 * record-audio permission requester when the manager reports no permission.
 */
package com.evdanex.roadtravel.ui.activities.aichat.components

import android.Manifest
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.permission.compose.EnhancedSinglePermissionRequester
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionRequestConfig
import com.evdanex.roadtravel.basiclibrary.speech.core.SpeechRecognitionManager
import com.evdanex.roadtravel.basiclibrary.speech.models.SpeechRecognitionParams
import com.evdanex.roadtravel.basiclibrary.speech.models.SpeechRecognitionState
import kotlinx.coroutines.launch

/**
 * AI聊天输入栏组件
 *
 * @param modifier 修饰符
 * @param text 输入文本
 * @param onTextChange 文本变化回调
 * @param onSendMessage 发送消息回调
 * @param onVoiceInput 语音输入回调
 * @param onStopOutput 停止输出回调
 * @param placeholder 占位符文本
 * @param voiceEnabled 语音按钮是否启用
 * @param isGenerating 是否正在生成回复
 */
@Composable
fun ChatInputBar(
    modifier: Modifier = Modifier,
    text: String,
    onTextChange: (String) -> Unit,
    onSendMessage: (String) -> Unit,
    onVoiceInput: (String) -> Unit = {},
    onStopOutput: () -> Unit = {},
    placeholder: String = "输入您的问题...",
    voiceEnabled: Boolean = true,
    isGenerating: Boolean = false
) {
    // Scope tied to this composition; the press handler launches startRecording here so it can
    // join that job before stopping, and the mic button runs its permission check here.
    val coroutineScope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current
    // Used only to fetch the manager instance, which remember keeps for the life of this
    // composition entry.
    val context = LocalContext.current

    // 模式状态：false=文本模式，true=语音模式
    var isVoiceMode by remember { mutableStateOf(false) }
    // Set only by startRecording's success callback; cleared by stopRecording, a final result,
    // IDLE, ERROR or the timeout. It drives the card colour, elevation, scale and the voice row's
    // labels.
    var isRecording by remember { mutableStateOf(false) }
    // Becomes true only when the manager reaches PROCESSING; each change of this flag restarts the
    // timeout effect keyed on it.
    var isProcessing by remember { mutableStateOf(false) }

    // 初始化语音识别管理器
    val speechManager = remember { SpeechRecognitionManager.getInstance(context) }

    // 监听语音识别结果
    LaunchedEffect(speechManager) {
        // The key is the remembered manager, so this collector starts once per composition entry
        // and runs until the composable leaves.
        speechManager.result.collect { result ->
            if (result.isFinal && result.text.isNotBlank()) {
                LogManager.d("ChatInputBar", "识别结果: ${result.text}")
                // The caller gets the recognized text as emitted; unlike the typed path, nothing
                // here trims it.
                onVoiceInput(result.text)
                isProcessing = false
                isRecording = false

                // 🔥 语音识别完成后，重置Manager状态以准备下次识别
                // 延迟一点时间确保当前识别流程完全结束
                kotlinx.coroutines.delay(500)
                if (!isRecording && !isProcessing) try {
                    // This reset runs 500 ms after onVoiceInput, unless a new recording has started
                    // by then, inside the collector, so the next
                    // result is not handled by this block until it returns. A failed reset is
                    // logged and does not stop collection.
                    speechManager.reset()
                    LogManager.d("ChatInputBar", "语音识别完成，已重置Manager状态")
                } catch (e: Exception) {
                    LogManager.e("ChatInputBar", "重置Manager状态失败", e)
                }
            } else {
                // Reached for non-final results and also for final ones with blank text, so an
                // empty final result leaves isProcessing set until IDLE, ERROR or the ten-second
                // timeout clears it.
                LogManager.d("ChatInputBar", "中间结果: ${result.text}")
            }
        }
    }

    // 🔥 监听语音识别状态，处理识别完成后的清理工作
    LaunchedEffect(speechManager) {
        // Maps manager states to UI flags: IDLE and ERROR clear both flags, PROCESSING sets
        // isProcessing, and INITIALIZING, LISTENING and RECORDING only log; any other state is
        // ignored.
        speechManager.state.collect { state ->
            when (state) {
                SpeechRecognitionState.IDLE -> {
                    // 当回到空闲状态时，确保重置录音状态
                    if (isRecording || isProcessing) {
                        // The guard keeps this log line from repeating on every IDLE emission
                        // while nothing is active.
                        LogManager.d("ChatInputBar", "语音识别状态变为空闲，重置界面状态")
                        isRecording = false
                        isProcessing = false
                    }
                }
                SpeechRecognitionState.ERROR -> {
                    // 处理错误状态
                    LogManager.e("ChatInputBar", "语音识别错误: ${speechManager.result.value.errorMessage}")
                    isRecording = false
                    isProcessing = false
                }
                SpeechRecognitionState.INITIALIZING -> {
                    LogManager.d("ChatInputBar", "语音识别已就绪")
                }
                SpeechRecognitionState.LISTENING, SpeechRecognitionState.RECORDING -> {
                    LogManager.d("ChatInputBar", "语音识别正在监听中")
                }
                SpeechRecognitionState.PROCESSING -> {
                    LogManager.d("ChatInputBar", "语音识别正在处理中")
                    // Setting this flag arms the ten-second timer in the effect keyed on
                    // isProcessing.
                    isProcessing = true
                }
                else -> {}
            }
        }
    }

    // 添加语音识别超时保护机制
    LaunchedEffect(isProcessing) {
        // Because the effect is keyed on isProcessing, clearing the flag earlier cancels this
        // coroutine during its delay, so the reset fires only when the flag stays true for the
        // full 10000 ms.
        if (isProcessing) {
            // 如果处理状态持续超过10秒，强制重置状态
            kotlinx.coroutines.delay(10000)
            if (isProcessing) {
                LogManager.w("ChatInputBar", "语音识别超时，重置状态")
                isProcessing = false
                isRecording = false
                // Both flags are cleared before the reset, so the UI leaves the recording look
                // even if the manager never reports IDLE afterwards.
                speechManager.reset()
            }
        }
    }

    // 组件销毁时停止语音识别
    DisposableEffect(speechManager) {
        onDispose {
            // Stops recognition when the bar leaves the composition, so lifting a finger is not
            // the only way a recording ends.
            speechManager.stopRecognition()
        }
    }

    // 录音按钮缩放动画
    val scale by animateFloatAsState(
        targetValue = if (isRecording) 1.05f else 1.0f,
        animationSpec = tween(200),
        label = "scale"
    )

    // 配置权限请求
    val permissionConfig = remember {
        // Remembered so the same config object reaches the requester on every recomposition.
        PermissionRequestConfig(
            showRationaleDialog = true,
            rationaleTitle = "录音权限申请",
            rationaleMessage = "应用需要录音权限来使用语音输入功能，请允许应用访问麦克风",
            showSettingsDialog = true,
            settingsTitle = "开启录音权限",
            settingsMessage = "请在设置中开启录音权限，以便使用语音输入功能",
            enableDenialHistory = true,
            showDenialDialog = true,
            denialDialogTitle = "录音权限申请",
            denialDialogMessage = "您已经拒绝了录音权限，如需使用语音输入功能需要您同意此权限",
            denialThreshold = 1
        )
    }

    // 权限请求器
    EnhancedSinglePermissionRequester(
        permission = Manifest.permission.RECORD_AUDIO,
        config = permissionConfig,
        onPermissionResult = { granted ->
            if (granted) {
                // A grant from the requester turns voice mode on directly; unlike the
                // already-permitted path in onStartVoice, initialize is not called here, so
                // startRecording initializes on the first press.
                isVoiceMode = true
                LogManager.d("ChatInputBar", "录音权限已获得，切换到语音模式")
            } else {
                // A denial leaves isVoiceMode false, so the bar stays in text mode.
                LogManager.w("ChatInputBar", "录音权限被拒绝")
            }
        }
    ) { permissionState ->
        // 主容器 - 根据录音状态设置不同的视觉反馈
        Card(
            modifier = modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp)
                .scale(scale)
                .then(
                    if (isVoiceMode) {
                        // 语音模式下按住录音，松开停止
                        Modifier.pointerInput(Unit) {
                            // Each press launches startRecording and suspends until release or
                            // cancellation; joining the start job before stopRecording means stop
                            // never runs while reset, the 100 ms delay, initialize or
                            // startRecognition are still pending, so even a quick tap runs start
                            // and then stop in order.
                            detectTapGestures(
                                onPress = { _ ->
                                    val startJob = coroutineScope.launch {
                                        startRecording(speechManager) {
                                            // Runs only when startRecognition returns true, so a
                                            // failed start leaves isRecording false and the card
                                            // unchanged.
                                            isRecording = true
                                        }
                                    }

                                    tryAwaitRelease()
                                    startJob.join()

                                    stopRecording(speechManager) {
                                        // Runs after every press whether or not recording started,
                                        // so isRecording is cleared either way.
                                        isRecording = false
                                    }
                                }
                            )
                        }
                    } else {
                        // Text mode adds no gesture, so touches go to the text field and buttons.
                        Modifier
                    }
                ),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(
                containerColor = when {
                    // Recording wins over voice mode, so a press in voice mode shows
                    // errorContainer rather than primaryContainer.
                    isRecording -> MaterialTheme.colorScheme.errorContainer
                    isVoiceMode -> MaterialTheme.colorScheme.primaryContainer
                    else -> Color.White
                }
            ),
            elevation = CardDefaults.cardElevation(
                defaultElevation = if (isRecording) 6.dp else 4.dp
            )
        ) {
            // The whole row is swapped per mode; the text field leaves the layout in voice mode,
            // but its content lives in the caller's text parameter and returns with text mode.
            if (isVoiceMode) {
                // 语音模式布局
                VoiceModeLayout(
                    isRecording = isRecording,
                    onSwitchToText = { isVoiceMode = false },
                    voiceEnabled = voiceEnabled
                )
            } else {
                // 文本模式布局
                TextModeLayout(
                    text = text,
                    onTextChange = onTextChange,
                    onSendMessage = onSendMessage,
                    onStartVoice = {
                        coroutineScope.launch {
                            // Permission is checked on each mic tap. With permission, the SDK is
                            // initialized ahead of the first press if needed, and voice mode turns
                            // on whether or not initialize succeeds.
                            if (speechManager.hasRecordPermission()) {
                                // 已有录音权限，预先初始化语音识别
                                if (!speechManager.isSDKInitialized()) {
                                    speechManager.initialize()
                                }
                                isVoiceMode = true
                            } else {
                                // Without permission the requester takes over, and voice mode is
                                // set later from onPermissionResult.
                                permissionState.requestPermissions()
                            }
                        }
                    },
                    onStopOutput = onStopOutput,
                    placeholder = placeholder,
                    voiceEnabled = voiceEnabled,
                    isGenerating = isGenerating,
                    keyboardController = keyboardController
                )
            }
        }
    }
}

/**
 * 文本输入模式布局
 */
@Composable
private fun TextModeLayout(
    text: String,
    onTextChange: (String) -> Unit,
    onSendMessage: (String) -> Unit,
    onStartVoice: () -> Unit,
    onStopOutput: () -> Unit,
    placeholder: String,
    voiceEnabled: Boolean,
    isGenerating: Boolean,
    keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController?
) {
    // 发送函数
    val sendTextMessage = {
        if (text.isNotBlank()) {
            // Blank input such as three spaces sends nothing and keeps the keyboard open;
            // otherwise the trimmed text goes out, and clearing the field is left to the caller
            // through text.
            onSendMessage(text.trim())
            keyboardController?.hide()
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top  // 顶部对齐，适应多行输入
    ) {
        // 语音按钮 - 切换到语音模式（固定大小，不随输入框增高）
        IconButton(
            onClick = onStartVoice,
            enabled = voiceEnabled
        ) {
            Icon(
                imageVector = Icons.Default.Mic,
                contentDescription = "切换到语音输入",
                tint = if (voiceEnabled) MaterialTheme.colorScheme.primary else Color.Gray
            )
        }

        // 输入框
        Box(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 8.dp)
        ) {
            // enabled also follows voiceEnabled, so turning it off disables typing and the stop
            // and send buttons, not just the mic. The IME Send action reuses sendTextMessage, so
            // it has the same blank check.
            BasicTextField(
                value = text,
                onValueChange = onTextChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp),
                enabled = voiceEnabled,
                readOnly = false,
                textStyle = androidx.compose.ui.text.TextStyle(
                    color = Color(0xFF333333),
                    fontSize = 16.sp
                ),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Text, // 使用普通文本键盘
                    imeAction = ImeAction.Send // 🔥 设置发送按钮
                ),
                keyboardActions = KeyboardActions(
                    onSend = { sendTextMessage() } // 🔥 键盘发送动作
                ),
                singleLine = false, // 🔥 支持多行
                maxLines = 4, // 🔥 最多4行，防止过高
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary)
            )
            // The placeholder sits in the same Box with the same vertical padding and shows only
            // for an empty string; whitespace-only text hides it but keeps send disabled.
            if (text.isEmpty()) {
                Text(
                    text = placeholder,
                    modifier = Modifier.padding(vertical = 12.dp),
                    color = Color(0xFF999999),
                    fontSize = 16.sp
                )
            }
        }

        // 发送/停止按钮 - 根据生成状态切换功能
        if (isGenerating) {
            // 正在生成回复时显示停止按钮
            IconButton(
                onClick = onStopOutput,
                enabled = voiceEnabled
            ) {
                // While isGenerating, the stop button replaces send, so no message can be sent by
                // button until generation ends; the keyboard's Send action still calls
                // sendTextMessage.
                Icon(
                    imageVector = Icons.Default.Stop,
                    contentDescription = "停止输出",
                    tint = if (voiceEnabled) Color(0xFFFF6B6B) else Color.Gray
                )
            }
        } else {
            // 正常状态显示发送按钮
            IconButton(
                onClick = sendTextMessage,
                enabled = voiceEnabled && text.isNotBlank()
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.Send,
                    contentDescription = "发送",
                    tint = if (voiceEnabled && text.isNotBlank())
                        MaterialTheme.colorScheme.primary else Color.Gray
                )
            }
        }
    }
}

/**
 * 语音输入模式布局
 */
@Composable
private fun VoiceModeLayout(
    isRecording: Boolean,
    onSwitchToText: () -> Unit,
    voiceEnabled: Boolean
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Recording also disables the keyboard button, so the mode cannot switch back to text in
        // the middle of a press.
        val keysEnabled = voiceEnabled && !isRecording

        // 键盘按钮 - 切换到文本模式
        IconButton(
            onClick = onSwitchToText,
            enabled = keysEnabled
        ) {
            Icon(
                imageVector = Icons.Default.Keyboard,
                contentDescription = "切换到键盘输入",
                tint = if (keysEnabled) Color.Black else Color.Gray
            )
        }

        // 语音录制按钮区域
        Box(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            // The label depends only on isRecording; the press gesture is attached to the Card in
            // ChatInputBar, not to this Box.
            Text(
                text = if (isRecording) "松开发送" else "按住说话",
                color = Color.Black,
                fontSize = 16.sp,
                fontWeight = if (isRecording) FontWeight.Bold else FontWeight.Normal
            )
        }

        // 占位符，保持布局平衡
        Spacer(modifier = Modifier.width(48.dp))
    }
}

/**
 * 开始录音
 */
internal suspend fun startRecording(
    speechManager: SpeechRecognitionManager,
    onRecordingStarted: () -> Unit
) {
    // Steps run in order: reset, a 100 ms wait, initialize if needed, then startRecognition with
    // default params. Any exception is logged and swallowed, so the caller sees it as a start that
    // never set isRecording.
    try {
        LogManager.d("ChatInputBar", "开始录音")

        // 🔥 重置语音识别管理器状态
        speechManager.reset()
        LogManager.d("ChatInputBar", "重置语音识别管理器状态")

        // 稍微延迟一下确保状态重置完成
        kotlinx.coroutines.delay(100)

        // 初始化语音识别（如果还没初始化）
        if (!speechManager.isSDKInitialized()) {
            val initSuccess = speechManager.initialize()
            if (!initSuccess) {
                LogManager.e("ChatInputBar", "语音识别初始化失败")
                // This early return skips both startRecognition and onRecordingStarted, so the UI
                // stays in the not-recording look.
                return
            }
        }

        // 开始语音识别
        val success = speechManager.startRecognition(
            params = SpeechRecognitionParams()
        )

        if (success) {
            // 更新UI状态
            onRecordingStarted()
            LogManager.d("ChatInputBar", "录音开始成功")
        } else {
            LogManager.e("ChatInputBar", "录音启动失败")
        }
    } catch (e: Exception) {
        LogManager.e("ChatInputBar", "录音启动异常", e)
    }
}

/**
 * 停止录音
 */
internal fun stopRecording(
    speechManager: SpeechRecognitionManager,
    onRecordingStopped: () -> Unit
) {
    // Not a suspend function, so the gesture calls it directly after joining the start job.
    // onRecordingStopped runs on both the normal and the exception path.
    try {
        LogManager.d("ChatInputBar", "停止录音")

        // 停止语音识别
        speechManager.stopRecognition()

        // 立即更新UI状态，不等待识别完成
        onRecordingStopped()

        // The final text arrives later through the result flow collected in ChatInputBar, not from
        // this call.
        LogManager.d("ChatInputBar", "等待语音识别结果...")
    } catch (e: Exception) {
        LogManager.e("ChatInputBar", "录音停止异常", e)
        // 即使出现异常，也要重置UI状态
        onRecordingStopped()
    }
}
