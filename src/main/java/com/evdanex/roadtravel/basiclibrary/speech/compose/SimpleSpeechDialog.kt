/*
 * Shows a modal speech-recognition dialog that drives a shared SpeechRecognitionManager and turns
 * its flows into UI. The composable collects the manager's state, result and error flows, and
 * keeps a local recording flag and an elapsed-time counter. Its effects react to these: a final
 * successful result goes to onResult and closes the dialog, a non-VAD error is reported and closes
 * it two seconds later, and reaching maxDuration stops recording. Two private helpers launch the
 * start and stop calls on the composition's coroutine scope, and the local flag changes only after
 * the manager call returns. The manager is reset when the dialog leaves composition.
 */
package com.evdanex.roadtravel.basiclibrary.speech.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.speech.core.SpeechRecognitionManager
import com.evdanex.roadtravel.basiclibrary.speech.models.SpeechRecognitionParams
import com.evdanex.roadtravel.basiclibrary.speech.models.SpeechRecognitionState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 简易语音识别对话框
 * 
 * @param onDismiss 对话框关闭回调
 * @param onResult 语音识别结果回调
 * @param onError 错误回调
 * @param title 对话框标题
 * @param hint 提示文本
 * @param maxDuration 最大录音时长（毫秒）
 */
@Composable
fun SimpleSpeechDialog(
    onDismiss: () -> Unit,
    onResult: (String) -> Unit,
    onError: (String) -> Unit = {},
    title: String = "语音识别",
    hint: String = "点击开始录音，说话完毕后会自动停止",
    maxDuration: Long = 60000L
) {
    val context = LocalContext.current
    // remember calls getInstance only on the first composition, and later recompositions reuse
    // that reference even if LocalContext changes.
    val speechManager = remember { SpeechRecognitionManager.getInstance(context) }
    val coroutineScope = rememberCoroutineScope()
    
    // 状态收集
    val recognitionState by speechManager.state.collectAsStateWithLifecycle()
    val recognitionResult by speechManager.result.collectAsStateWithLifecycle()
    val audioState by speechManager.audioState.collectAsStateWithLifecycle()
    // The error source is collected with an initial null, so no error is handled until the manager
    // emits one; each new value restarts the error effect below.
    val recognitionError by speechManager.error.collectAsStateWithLifecycle(initialValue = null)
    
    // isRecording turns true only after startRecognition reports success and false after
    // stopRecognition returns, so it follows the manager rather than the button press.
    var isRecording by remember { mutableStateOf(false) }
    // recordingTime is counted in 100 ms steps by the duration effect, not read from a clock, so
    // it can fall behind wall time when delays run late.
    var recordingTime by remember { mutableStateOf(0L) }
    
    // 识别成功且为最终结果时回调并关闭对话框
    LaunchedEffect(recognitionResult) {
        // Both checks are needed so partial results only update the status text and leave the
        // dialog open; onResult runs before onDismiss so the caller receives the text first.
        if (recognitionResult.isSuccess() && recognitionResult.isFinal) {
            onResult(recognitionResult.text)
            onDismiss()
        }
    }
    
    // 错误处理
    LaunchedEffect(recognitionError) {
        // The value is copied to a local val because a delegated property cannot be smart cast to
        // non-null.
        val error = recognitionError
        if (error != null) {
            LogManager.e("SimpleSpeechDialog", "语音识别错误: ${error.message}")
            
            // 检查是否是VAD相关错误
            val isVadError = error.message.contains("VAD") || error.message.contains("语音检测")
            
            // An error whose message contains "VAD" or the speech-detection phrase keeps the
            // dialog open and is not passed to onError.
            if (isVadError) {
                // VAD错误不关闭对话框
                LogManager.d("SimpleSpeechDialog", "VAD错误，等待自动重试")
            } else {
                // 其他错误正常处理
                onError(error.message)
                // 延迟关闭对话框
                delay(2000)
                // If a new error arrives or the dialog leaves composition during the two-second
                // delay, this effect is cancelled and this dismiss never runs.
                onDismiss()
            }
        }
    }
    
    // 录音时长控制，达到最大时长时自动停止
    LaunchedEffect(isRecording) {
        // The effect is keyed on isRecording, so flipping the flag cancels the running loop and
        // restarts the effect with the new value.
        if (isRecording) {
            while (isRecording) {
                delay(100)
                recordingTime += 100
                // With the default 60000 ms, the stop is issued after 600 ticks; a limit of 250 ms
                // is reached on the third tick, at 300 ms.
                if (recordingTime >= maxDuration) {
                    handleStopRecording(speechManager, coroutineScope) {
                        isRecording = false
                        recordingTime = 0L
                    }
                    // The stop runs in its own coroutine and isRecording stays true until it
                    // finishes, so the break keeps this loop from issuing more stops while it
                    // waits.
                    break
                }
            }
        } else {
            // This branch runs whenever the flag turns false, whether from the FAB, cancel, retry
            // or the time limit, so the next recording starts from zero.
            recordingTime = 0L
        }
    }
    
    // 清理资源
    DisposableEffect(Unit) {
        onDispose {
            // This runs once, when the dialog leaves composition, because the key Unit never
            // changes.
            speechManager.reset()
        }
    }
    
    // 取消处理 - 使用remember避免重复创建lambda
    val handleCancel = remember(speechManager, coroutineScope, onDismiss) {
        {
            // isRecording is read through its state holder when the lambda runs, so the remembered
            // lambda sees the current value rather than the one it saw when created.
            if (isRecording) {
                handleStopRecording(speechManager, coroutineScope) {
                    isRecording = false
                }
            }
            // cancelRecognition and onDismiss are called right away, without waiting for the stop
            // launched above to finish.
            speechManager.cancelRecognition()
            onDismiss()
        }
    }
    
    // 按钮点击处理
    val handleFabClick = remember(speechManager, coroutineScope) {
        {
            // A press while a start or stop is still pending reads the old value, because the flag
            // changes only after the manager call returns.
            if (isRecording) {
                handleStopRecording(speechManager, coroutineScope) {
                    isRecording = false
                }
            } else {
                handleStartRecording(speechManager, coroutineScope) {
                    isRecording = true
                }
            }
        }
    }
    
    // 对话框主体
    Dialog(
        onDismissRequest = handleCancel,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false
        )
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            shape = RoundedCornerShape(16.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 标题
                Text(
                    text = title,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                
                Spacer(modifier = Modifier.height(24.dp))
                
                // 录音按钮
                val buttonSize = 80.dp
                val iconSize = 32.dp
                
                // The button colour and icon switch on isRecording, so they change only once the
                // manager has confirmed the start or stop.
                FloatingActionButton(
                    onClick = handleFabClick,
                    modifier = Modifier.size(buttonSize),
                    containerColor = if (isRecording) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.primary
                    }
                ) {
                    Icon(
                        imageVector = if (isRecording) Icons.Default.Stop else Icons.Default.Mic,
                        contentDescription = if (isRecording) "停止录音" else "开始录音",
                        modifier = Modifier.size(iconSize),
                        tint = Color.White
                    )
                }
                
                Spacer(modifier = Modifier.height(16.dp))
                
                // 状态显示
                Text(
                    text = when {
                        // The order of these branches sets their priority: any non-empty result
                        // text, partial or final, replaces the recording message and the state
                        // messages.
                        recognitionResult.text.isNotEmpty() -> recognitionResult.text
                        isRecording -> "正在录音中..."
                        recognitionState == SpeechRecognitionState.PROCESSING -> "正在识别..."
                        recognitionState == SpeechRecognitionState.ERROR -> "识别失败，请重试"
                        else -> hint
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    minLines = 2
                )
                
                // 显示录音进度
                if (isRecording) {
                    Spacer(modifier = Modifier.height(16.dp))
                    
                    // The progress is passed as a lambda, so recordingTime is read when the
                    // indicator draws and stays current even though the lambda is remembered per
                    // maxDuration; for example, 30000 of 60000 ms gives 0.5.
                    val progress = remember(maxDuration) {
                        { recordingTime.toFloat() / maxDuration }
                    }
                    
                    // 超过90%时进度条显示错误色
                    val progressColor = when {
                        // With the default limit, the bar turns to the error colour once
                        // recordingTime passes 54000 ms.
                        recordingTime > maxDuration * 0.9f -> MaterialTheme.colorScheme.error
                        else -> MaterialTheme.colorScheme.primary
                    }
                    
                    LinearProgressIndicator(
                        progress = progress,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(4.dp),
                        color = progressColor
                    )
                    
                    Spacer(modifier = Modifier.height(8.dp))
                    // Both values use integer division, so 59900 ms of a 60000 ms limit shows as
                    // 59s / 60s.
                    Text(
                        text = "${recordingTime / 1000}s / ${maxDuration / 1000}s",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                }
                
                Spacer(modifier = Modifier.height(24.dp))
                
                // 按钮区域
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    // 取消按钮
                    TextButton(onClick = handleCancel) {
                        ComposableSingletonsSimpleSpeechDialogKt.`lambda$-1255577385`(this)
                    }
                    
                    // 重试按钮（仅在错误或成功状态显示）
                    if (recognitionState == SpeechRecognitionState.ERROR || 
                        recognitionState == SpeechRecognitionState.SUCCESS
                    ) {
                        // Retry only resets the manager and the local state; recording starts
                        // again only when the user presses the FAB.
                        val handleRetry = remember(speechManager) {
                            {
                                speechManager.reset()
                                isRecording = false
                                recordingTime = 0L
                            }
                        }
                        
                        TextButton(onClick = handleRetry) {
                            ComposableSingletonsSimpleSpeechDialogKt.`lambda$256485234`(this)
                        }
                    }
                }
            }
        }
    }
}

/**
 * 开始录音处理
 */
private fun handleStartRecording(
    speechManager: SpeechRecognitionManager,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    onStarted: () -> Unit
) {
    // Every start uses default SpeechRecognitionParams. onStarted runs only when startRecognition
    // returns true, so a false result or an exception is only logged and leaves the caller's flag
    // unchanged.
    coroutineScope.launch {
        try {
            val params = SpeechRecognitionParams()
            val success = speechManager.startRecognition(params)
            if (success) {
                onStarted()
                LogManager.d("SimpleSpeechDialog", "开始录音成功")
            } else {
                LogManager.e("SimpleSpeechDialog", "开始录音失败")
            }
        } catch (e: Exception) {
            LogManager.e("SimpleSpeechDialog", "开始录音异常", e)
        }
    }
}

/**
 * 停止录音处理
 */
private fun handleStopRecording(
    speechManager: SpeechRecognitionManager,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    onStopped: () -> Unit
) {
    // onStopped runs only if stopRecognition returns normally; if it throws, the exception is
    // logged and the caller's flag keeps its old value.
    coroutineScope.launch {
        try {
            speechManager.stopRecognition()
            onStopped()
            LogManager.d("SimpleSpeechDialog", "停止录音成功")
        } catch (e: Exception) {
            LogManager.e("SimpleSpeechDialog", "停止录音异常", e)
        }
    }
}
