/*
 * Renders the AI chat conversation as a scrolling list, or hands the history state to
 * UiStateHandler when there is nothing to show yet. It counts the rows the list is expected to
 * contain and shares one remembered listState between the list and a scrollToBottom helper.
 * Several LaunchedEffect blocks call that helper when new content or the keyboard should push the
 * view to the newest message. Every value and callback except listState passes through to
 * ChatMessagesList unchanged.
 */
package com.evdanex.roadtravel.ui.activities.aichat.components

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalDensity
import com.evdanex.roadtravel.basiclibrary.mvvm.extensions.UiStateHandler
import com.evdanex.roadtravel.basiclibrary.mvvm.state.UiState
import com.evdanex.roadtravel.ui.activities.aichat.models.ChatHistoryData
import com.evdanex.roadtravel.ui.activities.aichat.models.ChatHistoryItem
import com.evdanex.roadtravel.ui.activities.aichat.models.ReplyOption
import com.evdanex.roadtravel.ui.activities.aichat.models.StreamingMessage
import com.evdanex.roadtravel.ui.activities.aichat.models.ThinkingData
import com.evdanex.roadtravel.ui.activities.plan.models.PlanDetailData
import kotlin.math.max
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun ChatMessagesContainer(
    chatHistoryState: UiState<ChatHistoryData>,
    streamingMessages: Map<String, StreamingMessage>,
    isStreaming: Boolean,
    userMessages: List<ChatHistoryItem>,
    isThinking: Boolean = false,
    isThinkingPhase: Boolean = false,
    thinkingExpanded: Map<String, Boolean> = emptyMap(),
    thinkingData: Map<String, ThinkingData> = emptyMap(),
    processedHistoryContent: Map<String, String> = emptyMap(),
    onToggleThinkingContent: (String) -> Unit = {},
    onReplyOptionClick: (ReplyOption) -> Unit = {},
    replyOptions: Map<String, List<ReplyOption>> = emptyMap(),
    itineraryMessageIds: Set<String> = emptySet(),
    itineraryAiReqIdByRequestId: Map<String, String> = emptyMap(),
    planDetailByAiReqId: Map<String, PlanDetailData> = emptyMap(),
    insufficientBalanceAiReqIds: Set<String> = emptySet(),
    onCollect: (aiReqId: String, planId: Int, isCollected: Boolean) -> Unit = { _, _, _ -> },
    onViewDetail: (aiReqId: String) -> Unit = {},
    onInsufficientBalanceClick: () -> Unit = {},
    onRetry: () -> Unit
) {
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    val density = LocalDensity.current
    val imeBottom = WindowInsets.ime.getBottom(density)

    // Counts the expected rows, e.g. 5 history, 2 user, 0 streaming, thinking on: 5 + 2 + 0 + 1
    // placeholder + 1 padding = 9; recomputed only when these four keys change, so itinerary data
    // alone never changes it.
    val totalItems = remember(chatHistoryState, userMessages, streamingMessages, isThinking) {
        val historyCount = (chatHistoryState as? UiState.Success<ChatHistoryData>)?.data?.list?.size ?: 0
        val streamingCount = streamingMessages.size
        // The placeholder row exists only while thinking before the first streaming message
        // arrives; once one arrives it replaces the placeholder in the count.
        val placeholderCount = if (isThinking && streamingCount == 0) 1 else 0
        val bottomPadding = 1 // 底部固定留白
        historyCount + userMessages.size + streamingCount + placeholderCount + bottomPadding
    }

    // Remembered so every effect captures the same lambda; each call launches its own coroutine,
    // so calls made close together can run at the same time.
    val scrollToBottom: (Boolean, Long) -> Unit = remember(coroutineScope, listState) {
        { smooth, delayMs ->
            coroutineScope.launch {
                if (delayMs > 0) {
                    delay(delayMs)
                }
                // Reads the live layout count instead of totalItems, so the target is the last row
                // actually laid out, e.g. 9 items gives index 8.
                val layoutInfo = listState.layoutInfo
                val itemsCount = layoutInfo.totalItemsCount
                if (itemsCount > 0) {
                    val targetIndex = max(0, itemsCount - 1)
                    // Any exception thrown by the scroll is caught and dropped, so it never
                    // reaches the coroutine scope.
                    try {
                        if (smooth) {
                            listState.animateScrollToItem(targetIndex)
                        } else {
                            listState.scrollToItem(targetIndex)
                        }
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }

    // 流式消息更新时滚动
    LaunchedEffect(streamingMessages) {
        // Keyed on the map itself, so it reruns whenever a different map instance is passed in,
        // which keeps each streamed chunk in view.
        if (isStreaming && streamingMessages.isNotEmpty()) {
            scrollToBottom(false, 0L)
        }
    }

    // 行程数据/行程 id 集合更新时滚动
    LaunchedEffect(itineraryMessageIds.size, planDetailByAiReqId.size) {
        // Keyed on sizes only, so new entries trigger a scroll but updated values at the same size
        // do not; skipped while streaming because the streaming effect handles that case.
        if ((itineraryMessageIds.isNotEmpty() || planDetailByAiReqId.isNotEmpty()) && !isStreaming) {
            scrollToBottom(false, 0L)
        }
    }

    // Runs when the expected row count changes, such as after a sent message or a finished stream.
    LaunchedEffect(totalItems) {
        if (totalItems > 0 && !isStreaming) {
            scrollToBottom(false, 0L)
        }
    }

    // Covers a history reload that becomes Success without changing totalItems.
    LaunchedEffect(chatHistoryState) {
        if (chatHistoryState is UiState.Success && totalItems > 0 && !isStreaming) {
            scrollToBottom(false, 0L)
        }
    }

    // Pixel height of the keyboard; scrolling when it opens keeps the last message above it, while
    // closing it (0) does not scroll.
    LaunchedEffect(imeBottom) {
        if (imeBottom > 0) {
            scrollToBottom(false, 0L)
        }
    }

    // 有内容时直接渲染列表，否则交给 UiStateHandler 处理加载/错误状态
    val hasData = (chatHistoryState is UiState.Success && chatHistoryState.data.list.isNotEmpty()) ||
        userMessages.isNotEmpty() ||
        streamingMessages.isNotEmpty() ||
        isThinking
    // Thinking alone is enough to show the list, so the placeholder appears even before any
    // history has loaded.
    if (hasData) {
        ChatMessagesList(
            listState = listState,
            chatHistoryData = if (chatHistoryState is UiState.Success) chatHistoryState.data else ChatHistoryData(emptyList()),
            streamingMessages = streamingMessages,
            userMessages = userMessages,
            isThinking = isThinking,
            isThinkingPhase = isThinkingPhase,
            thinkingContentExpanded = thinkingExpanded,
            localMessageThinkingData = thinkingData,
            processedHistoryContent = processedHistoryContent,
            onToggleThinkingContent = onToggleThinkingContent,
            onOptionClick = onReplyOptionClick,
            localMessageReplyOptions = replyOptions,
            itineraryMessageIds = itineraryMessageIds,
            itineraryAiReqIdByRequestId = itineraryAiReqIdByRequestId,
            planDetailByAiReqId = planDetailByAiReqId,
            insufficientBalanceAiReqIds = insufficientBalanceAiReqIds,
            onCollect = onCollect,
            onViewDetail = onViewDetail,
            onInsufficientBalanceClick = onInsufficientBalanceClick
        )
    } else {
        // Reached only when nothing is available to show; the content slot is empty, so this
        // branch displays only what UiStateHandler draws for the state.
        UiStateHandler(
            uiState = chatHistoryState,
            onRetry = onRetry
        ) { }
    }
}
