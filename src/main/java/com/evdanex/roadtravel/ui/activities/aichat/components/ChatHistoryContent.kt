package com.evdanex.roadtravel.ui.activities.aichat.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evdanex.roadtravel.basiclibrary.mvvm.state.UiState
import com.evdanex.roadtravel.ui.activities.aichat.models.ChatHistoryData
import com.evdanex.roadtravel.ui.activities.aichat.models.ChatHistoryItem
import com.evdanex.roadtravel.ui.activities.aichat.models.ReplyOption
import com.evdanex.roadtravel.ui.activities.aichat.models.StreamingMessage
import com.evdanex.roadtravel.ui.activities.aichat.models.ThinkingData
import com.evdanex.roadtravel.ui.activities.plan.models.PlanDetailData

/**
 * 聊天历史内容组件
 *
 * 参数说明：
 * @param chatHistoryState 历史消息状态
 * @param streamingMessages 流式消息映射
 * @param isStreaming 是否正在流式对话
 * @param userMessages 用户消息列表
 *
 * 使用示例：
 * ChatHistoryContent(chatHistoryState, streamingMessages, isStreaming, messages, onRetry = onRetry)
 */
@Composable
fun ChatHistoryContent(
    chatHistoryState: UiState<ChatHistoryData>,
    streamingMessages: Map<String, StreamingMessage>,
    isStreaming: Boolean,
    userMessages: List<ChatHistoryItem>,
    isThinking: Boolean = false,
    isThinkingPhase: Boolean = false,
    thinkingExpanded: Map<String, Boolean> = emptyMap(),
    thinkingData: Map<String, ThinkingData> = emptyMap(),
    processedHistoryContent: Map<String, String> = emptyMap(), // 处理后的历史记录内容
    onToggleThinkingContent: (String) -> Unit = {},
    onReply: (ReplyOption) -> Unit = {},
    replyOptions: Map<String, List<ReplyOption>> = emptyMap(),
    itineraryMessageIds: Set<String> = emptySet(),
    itineraryAiReqIdByRequestId: Map<String, String> = emptyMap(),
    // 计划模式
    planDetails: Map<String, PlanDetailData> = emptyMap(),
    insufficientBalanceAiReqIds: Set<String> = emptySet(),
    onCollect: (String, Int, Boolean) -> Unit = { _, _, _ -> },
    onViewDetail: (String) -> Unit = {},
    onInsufficientBalanceClick: () -> Unit = {},
    onRetry: () -> Unit
) {
    // Only a 16dp horizontal inset is applied here. The top and bottom get no padding, so the
    // message list can reach both vertical edges of this column.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 16.dp, end = 16.dp, bottom = 0.dp) // 左右16.dp，底部0.dp
    ) {
        // This wrapper adds only layout. Every state value and callback is passed to the container
        // unchanged, so the defaults here also reach it as they are: empty maps and sets, no-op
        // lambdas, and false for isThinking and isThinkingPhase. onRetry is the only callback without a
        // default, so every caller must supply it.
        ChatMessagesContainer(
            chatHistoryState = chatHistoryState,
            streamingMessages = streamingMessages,
            isStreaming = isStreaming,
            userMessages = userMessages,
            isThinking = isThinking,
            isThinkingPhase = isThinkingPhase,
            thinkingExpanded = thinkingExpanded,
            thinkingData = thinkingData,
            processedHistoryContent = processedHistoryContent,
            onToggleThinkingContent = onToggleThinkingContent,
            onReplyOptionClick = onReply,
            replyOptions = replyOptions,
            itineraryMessageIds = itineraryMessageIds,
            itineraryAiReqIdByRequestId = itineraryAiReqIdByRequestId,
            planDetailByAiReqId = planDetails,
            insufficientBalanceAiReqIds = insufficientBalanceAiReqIds,
            onCollect = onCollect,
            onViewDetail = onViewDetail,
            onInsufficientBalanceClick = onInsufficientBalanceClick,
            onRetry = onRetry
        )
    }
}
