package com.evdanex.roadtravel.ui.activities.aichat.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evdanex.roadtravel.ui.activities.aichat.models.ReplyOption
import com.evdanex.roadtravel.ui.activities.aichat.models.StreamingMessage

/**
 * 流式消息组件
 *
 * 思考阶段收到的内容都作为思考内容显示；进入真实输出阶段后，
 * 之前的内容已保存到 thinkingContent，content 只含真实输出。
 *
 * @param message 流式消息
 * @param isThinkingContentExpanded 思考内容是否展开
 * @param onToggleThinkingContent 切换思考内容展开状态
 * @param isThinkingPhase 是否处于思考阶段
 * @param onOptionClick 回复选项点击回调
 * @param isLastMessage 是否最后一条消息（仅最后一条显示回复选项）
 */
@Composable
fun StreamingMessageItem(
    message: StreamingMessage,
    modifier: Modifier = Modifier,
    isThinkingContentExpanded: Boolean = false,
    onToggleThinkingContent: () -> Unit = {},
    isThinkingPhase: Boolean = false,
    onOptionClick: (ReplyOption) -> Unit = {},
    isLastMessage: Boolean = false
) {
    val currentContent = message.getCurrentContent()
    val thinkingText = if (isThinkingPhase) currentContent else message.thinkingContent
    val answerText = if (isThinkingPhase) "" else currentContent
    val isThinking = isThinkingPhase && !message.isComplete
    // 输出未结束时在末尾显示打字光标
    val showCursor = !message.isComplete

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Column(
            modifier = Modifier
                .wrapContentWidth()
                .background(Color.White, RoundedCornerShape(topStart = 0.dp, topEnd = 10.dp, bottomEnd = 10.dp, bottomStart = 10.dp))
                .padding(horizontal = 15.dp, vertical = 8.dp)
        ) {
            if (thinkingText.isNotEmpty()) {
                // 思考标题
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier
                        .padding(bottom = 4.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) { onToggleThinkingContent() }
                ) {
                    Text("🤔", fontSize = 12.sp)
                    Text(
                        text = if (isThinking) "思考中..." else "思考完成 (${message.getThinkingDurationSeconds()}秒)",
                        color = Color(0xFF666666),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Icon(
                        imageVector = if (isThinkingContentExpanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                        contentDescription = if (isThinkingContentExpanded) "收起" else "展开",
                        tint = Color(0xFF666666),
                        modifier = Modifier.size(16.dp)
                    )
                }

                // 展开的思考内容
                AnimatedVisibility(
                    visible = isThinkingContentExpanded,
                    enter = expandVertically(expandFrom = Alignment.Top),
                    exit = shrinkVertically(shrinkTowards = Alignment.Top)
                ) {
                    ChatMarkdownText(
                        text = thinkingText,
                        textColor = Color(0xFF666666),
                        compact = true
                    )
                }

                // 思考摘要
                if (!isThinkingContentExpanded) {
                    Text(
                        text = thinkingText.take(30) + if (thinkingText.length > 30) "..." else "",
                        color = Color(0xFF888888),
                        fontSize = 11.sp,
                        maxLines = 1
                    )
                }

                if (answerText.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(8.dp))
                    HorizontalDivider(color = Color(0xFFE0E0E0), thickness = 0.5.dp)
                    Spacer(modifier = Modifier.height(8.dp))
                }
            }

            // 真实输出内容
            if (answerText.isNotEmpty()) {
                ChatMarkdownTextWithCursor(
                    text = if (showCursor) answerText + getCursorChar() else answerText,
                    textColor = Color(0xFF333333),
                    showCursor = showCursor,
                    fontSize = 16.sp
                )
            }

            // 回复选项
            if (isLastMessage && message.replyOptions.isNotEmpty()) {
                Spacer(modifier = Modifier.height(8.dp))
                ReplyOptionsSection(
                    options = message.replyOptions,
                    onReplySelected = onOptionClick
                )
            }
        }
    }
}
