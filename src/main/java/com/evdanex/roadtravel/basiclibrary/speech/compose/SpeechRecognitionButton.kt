/*
 * Composables for a voice-recognition UI: an animated button driven by a SpeechRecognitionManager,
 * plus stateless volume bars and a status label. The button collects the manager's state, result
 * and error flows. Effects forward final successful results and errors to the callers and
 * initialize the SDK once on entry. A click launches a suspending handler that chooses start,
 * stop, cancel or reset from the current state. Private helpers map each state to the button's
 * icon, colors and content description.
 */
package com.evdanex.roadtravel.basiclibrary.speech.compose

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evdanex.roadtravel.basiclibrary.speech.core.SpeechRecognitionManager
import com.evdanex.roadtravel.basiclibrary.speech.models.SpeechRecognitionState
import kotlinx.coroutines.launch

/**
 * 语音识别按钮组件
 * 
 * 提供可直接使用的语音识别按钮，支持状态显示和动画效果
 */

@Composable
fun SpeechRecognitionButton(
    modifier: Modifier = Modifier,
    onResult: (String) -> Unit = {},
    onError: (String) -> Unit = {},
    enabled: Boolean = true,
    size: Dp = 64.dp,
    colors: SpeechButtonColors = SpeechButtonDefaults.colors()
) {
    val context = LocalContext.current
    // remember has no keys, so the manager obtained on first composition is kept for the life of
    // this call site, even if the context later changes.
    val speechManager = remember { SpeechRecognitionManager.getInstance(context) }
    val scope = rememberCoroutineScope()
    
    // 状态管理
    val state by speechManager.state.collectAsStateWithLifecycle()
    val result by speechManager.result.collectAsStateWithLifecycle()
    val audioState by speechManager.audioState.collectAsStateWithLifecycle()
    // error is collected as a plain Flow, so it needs a starting value; null means nothing has
    // been reported yet, and the error effect ignores it.
    val error by speechManager.error.collectAsStateWithLifecycle(initialValue = null)
    
    // 动画状态
    val scale by animateFloatAsState(
        targetValue = if (state == SpeechRecognitionState.RECORDING) 1.1f else 1.0f,
        animationSpec = tween(300),
        label = "scale"
    )
    
    // The transition runs for as long as the button is composed. The pulse halo only reads it
    // while recording. The alpha moves from 0.3 to 0.8 in 1000 ms and back again in reverse.
    val infiniteTransition = rememberInfiniteTransition(label = "infinite")
    val pulseAlpha by infiniteTransition.animateFloat(
        initialValue = 0.3f,
        targetValue = 0.8f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulse"
    )
    
    // 处理结果回调
    LaunchedEffect(result) {
        // The effect restarts whenever result changes by equality. Partial or failed results pass
        // silently, and a final result equal to the previous one does not fire onResult again.
        if (result.isSuccess() && result.isFinal) {
            onResult(result.text)
        }
    }
    
    // 处理错误回调
    LaunchedEffect(error) {
        // This fires once for each distinct error value; a repeated equal error does not
        // re-trigger onError.
        error?.let { onError(it.message) }
    }
    
    // 初始化SDK
    LaunchedEffect(Unit) {
        // The Unit key runs this only when the button enters composition. The check skips
        // initialization if the manager reports the SDK as already set up.
        if (!speechManager.isSDKInitialized()) {
            speechManager.initialize()
        }
    }
    
    // The outer Box fixes the layout size; both children fill it, so the size parameter controls
    // the whole control.
    Box(
        modifier = modifier.size(size),
        contentAlignment = Alignment.Center
    ) {
        // 背景动画
        if (state == SpeechRecognitionState.RECORDING) {
            // This is drawn before the FAB, so it sits behind it. scale is a draw transform that
            // does not change layout, so with the default 64 dp the halo appears 96 dp wide and
            // spills past the Box bounds.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .scale(1.5f)
                    .clip(CircleShape)
                    .background(
                        colors.recordingColor.copy(alpha = pulseAlpha)
                    )
            )
        }
        
        // 主按钮
        FloatingActionButton(
            onClick = {
                scope.launch {
                    // state is a delegated property, so reading it inside the coroutine gets the
                    // value collected at click time, not at the time the lambda was created.
                    handleButtonClick(speechManager, state)
                }
            },
            modifier = Modifier
                .fillMaxSize()
                .scale(scale),
            containerColor = getButtonColor(state, colors),
            contentColor = getContentColor(state, colors),
            elevation = FloatingActionButtonDefaults.elevation(
                defaultElevation = if (state == SpeechRecognitionState.RECORDING) 8.dp else 6.dp
            )
        ) {
            // The icon is 40% of the button, so the default 64 dp gives a 25.6 dp icon.
            Icon(
                imageVector = getButtonIcon(state),
                contentDescription = getContentDescription(state),
                modifier = Modifier.size(size * 0.4f)
            )
        }
    }
}

/**
 * 音量指示器组件
 */
@Composable
fun VolumeIndicator(
    volume: Float,
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.primary,
    bars: Int = 10
) {
    // Bottom alignment makes the lit bars, which get taller with index, rise from a common
    // baseline.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        // The lit count is (volume * bars) truncated. Volume 0.55 with 10 bars lights indices 0 to
        // 4, at heights 8, 10, 12, 14 and 16 dp, and leaves the rest at 4 dp and 30% alpha. Volume
        // 1 or more lights every bar, and 0 or below lights none.
        repeat(bars) { index ->
            val barHeight = if (index < (volume * bars).toInt()) {
                (8 + index * 2).dp
            } else {
                4.dp
            }
            
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .height(barHeight)
                    .background(
                        color = if (index < (volume * bars).toInt()) {
                            color
                        } else {
                            color.copy(alpha = 0.3f)
                        },
                        shape = RoundedCornerShape(2.dp)
                    )
            )
        }
    }
}

/**
 * 识别状态指示器组件
 */
@Composable
fun SpeechStateIndicator(
    state: SpeechRecognitionState,
    modifier: Modifier = Modifier
) {
    // The when has no else branch, so a new enum state will not compile until it gets a label here
    // and a color below.
    val text = when (state) {
        SpeechRecognitionState.IDLE -> "点击开始"
        SpeechRecognitionState.INITIALIZING -> "初始化中..."
        SpeechRecognitionState.LISTENING -> "准备录音..."
        SpeechRecognitionState.RECORDING -> "正在录音"
        SpeechRecognitionState.PROCESSING -> "识别中..."
        SpeechRecognitionState.SUCCESS -> "识别完成"
        SpeechRecognitionState.ERROR -> "识别失败"
    }
    
    val color = when (state) {
        SpeechRecognitionState.IDLE -> MaterialTheme.colorScheme.onSurface
        SpeechRecognitionState.INITIALIZING -> MaterialTheme.colorScheme.primary
        SpeechRecognitionState.LISTENING -> MaterialTheme.colorScheme.primary
        SpeechRecognitionState.RECORDING -> MaterialTheme.colorScheme.error
        SpeechRecognitionState.PROCESSING -> MaterialTheme.colorScheme.primary
        // Success uses a fixed green rather than a theme color, so it does not follow theme
        // changes.
        SpeechRecognitionState.SUCCESS -> Color(0xFF4CAF50)
        SpeechRecognitionState.ERROR -> MaterialTheme.colorScheme.error
    }
    
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium
    )
}

/**
 * 处理按钮点击
 */
private suspend fun handleButtonClick(
    speechManager: SpeechRecognitionManager,
    currentState: SpeechRecognitionState
) {
    // Only IDLE, RECORDING and PROCESSING have dedicated actions. INITIALIZING, LISTENING, SUCCESS
    // and ERROR all fall through to reset, so a tap after a result or error returns the manager to
    // its starting point.
    when (currentState) {
        SpeechRecognitionState.IDLE -> {
            // Without record permission the tap does nothing and raises no callback; the host
            // screen must request the permission before the button can start.
            if (speechManager.hasRecordPermission()) {
                speechManager.startRecognition()
            } else {
                // 权限处理由调用方负责
            }
        }
        SpeechRecognitionState.RECORDING -> {
            speechManager.stopRecognition()
        }
        SpeechRecognitionState.PROCESSING -> {
            speechManager.cancelRecognition()
        }
        else -> {
            speechManager.reset()
        }
    }
}

/**
 * 获取按钮图标
 */
private fun getButtonIcon(state: SpeechRecognitionState): ImageVector {
    // Only RECORDING shows Stop and only PROCESSING shows MicOff, which matches the stop and
    // cancel actions in handleButtonClick.
    return when (state) {
        SpeechRecognitionState.IDLE -> Icons.Default.Mic
        SpeechRecognitionState.INITIALIZING -> Icons.Default.Mic
        SpeechRecognitionState.LISTENING -> Icons.Default.Mic
        SpeechRecognitionState.RECORDING -> Icons.Default.Stop
        SpeechRecognitionState.PROCESSING -> Icons.Default.MicOff
        SpeechRecognitionState.SUCCESS -> Icons.Default.Mic
        SpeechRecognitionState.ERROR -> Icons.Default.Mic
    }
}

/**
 * 获取按钮颜色
 */
@Composable
private fun getButtonColor(state: SpeechRecognitionState, colors: SpeechButtonColors): Color {
    return when (state) {
        SpeechRecognitionState.IDLE -> colors.idleColor
        // INITIALIZING reuses the processing color, so the two states look the same on the button.
        SpeechRecognitionState.INITIALIZING -> colors.processingColor
        SpeechRecognitionState.LISTENING -> colors.listeningColor
        SpeechRecognitionState.RECORDING -> colors.recordingColor
        SpeechRecognitionState.PROCESSING -> colors.processingColor
        SpeechRecognitionState.SUCCESS -> colors.successColor
        SpeechRecognitionState.ERROR -> colors.errorColor
    }
}

/**
 * 获取内容颜色
 */
@Composable
private fun getContentColor(state: SpeechRecognitionState, colors: SpeechButtonColors): Color {
    return when (state) {
        // While recording, the content is forced to white so that it stays readable on
        // recordingColor; colors.contentColor is ignored in that state.
        SpeechRecognitionState.RECORDING -> Color.White
        else -> colors.contentColor
    }
}

/**
 * 获取内容描述
 */
private fun getContentDescription(state: SpeechRecognitionState): String {
    // Only the three states that have their own click action get specific accessibility text; all
    // other states share a generic label.
    return when (state) {
        SpeechRecognitionState.IDLE -> "开始语音识别"
        SpeechRecognitionState.RECORDING -> "停止录音"
        SpeechRecognitionState.PROCESSING -> "取消识别"
        else -> "语音识别按钮"
    }
}
