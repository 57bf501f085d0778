/*
 * Builds the chat screen's scrolling message list in a fixed order: server history rows, then
 * locally sent user messages, then an optional thinking indicator, then live streaming messages,
 * then a footer spacer. History and local rows look up their thinking data, processed text, reply
 * options and itinerary ids by requestId in maps the caller supplies. Those two sections share one
 * selectedMessageId state: a row sets it through onEnableSelection, and copying or tapping the
 * list clears it. Reply options appear only on the row that ends the whole list, so any message
 * added below moves them down.
 */
package com.evdanex.roadtravel.ui.activities.aichat.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import com.evdanex.roadtravel.ui.activities.aichat.models.ChatHistoryData
import com.evdanex.roadtravel.ui.activities.aichat.models.ChatHistoryItem
import com.evdanex.roadtravel.ui.activities.aichat.models.ReplyOption
import com.evdanex.roadtravel.ui.activities.aichat.models.StreamingMessage
import com.evdanex.roadtravel.ui.activities.aichat.models.ThinkingData
import com.evdanex.roadtravel.ui.activities.plan.models.PlanDetailData

/**
 * AI对话消息列表组件（含长按交互）
 */
@Composable
fun ChatMessagesList(
    listState: LazyListState,
    chatHistoryData: ChatHistoryData,
    streamingMessages: Map<String, StreamingMessage>,
    userMessages: List<ChatHistoryItem>,
    isThinking: Boolean = false,
    isThinkingPhase: Boolean = false,
    thinkingContentExpanded: Map<String, Boolean> = emptyMap(),
    localMessageThinkingData: Map<String, ThinkingData> = emptyMap(),
    processedHistoryContent: Map<String, String> = emptyMap(),
    onToggleThinkingContent: (String) -> Unit = {},
    onOptionClick: (ReplyOption) -> Unit = {},
    localMessageReplyOptions: Map<String, List<ReplyOption>> = emptyMap(),
    itineraryMessageIds: Set<String> = emptySet(),
    itineraryAiReqIdByRequestId: Map<String, String> = emptyMap(),
    planDetailByAiReqId: Map<String, PlanDetailData> = emptyMap(),
    insufficientBalanceAiReqIds: Set<String> = emptySet(),
    onCollect: (aiReqId: String, planId: Int, isCollected: Boolean) -> Unit = { _, _, _ -> },
    onViewDetail: (aiReqId: String) -> Unit = {},
    onInsufficientBalanceClick: () -> Unit = {}
) {
    // 长按选中的消息ID
    var selectedMessageId by remember { mutableStateOf<String?>(null) }

    // pointerInput is keyed on Unit, so the tap detector is installed once and not restarted on
    // recomposition; it reads selectedMessageId through the state delegate, so it always sees the
    // current selection.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // 点击列表时取消选中
                detectTapGestures(
                    onTap = {
                        if (selectedMessageId != null) {
                            // Only a tap while a row is selected writes state; a tap with no
                            // selection changes nothing.
                            selectedMessageId = null
                        }
                    }
                )
            },
        state = listState,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // 历史记录
        itemsIndexed(
            items = chatHistoryData.list,
            key = { index, item ->
                // requestId 为空时，使用 index + 创建时间 + 角色保证全局唯一
                item.requestId.ifBlank { "hist-$index-${item.createdAt}-${item.role}" }
            },
            contentType = { _, item ->
                // 行程卡片使用独立 contentType
                if (
                    (item.role == "assistant" || item.role == "system") &&
                    (item.requestId in itineraryMessageIds || (!item.needMore && item.contentType.isEmpty()))
                ) {
                    "itinerary"
                } else {
                    "history-${item.role}"
                }
            }
        ) { index, item ->
            val isLastItem = index == chatHistoryData.list.size - 1 &&
                    userMessages.isEmpty() && streamingMessages.isEmpty()

            // Only assistant and system rows get thinking data; a user row gets null even if the
            // map holds an entry under its requestId.
            val thinkingData = if (item.role == "assistant" || item.role == "system") {
                localMessageThinkingData[item.requestId]
            } else {
                null
            }

            // A missing entry means collapsed, unlike streaming rows, which fall back to
            // isThinkingPhase.
            val thinkingExpanded = thinkingContentExpanded[item.requestId] ?: false

            // Processed content is only supplied in this history section; the local user section
            // below never passes it.
            val processedContent = if (item.role == "assistant" || item.role == "system") {
                processedHistoryContent[item.requestId]
            } else {
                null
            }

            val optionsForMessage = if (item.role == "assistant" || item.role == "system") {
                localMessageReplyOptions[item.requestId]
            } else {
                null
            }

            // Looked up for every role, so any row whose requestId is in the map gets an itinerary
            // id.
            val itineraryAiReqId = itineraryAiReqIdByRequestId[item.requestId]

            // isLastItem example: with 3 history rows and no local or streaming messages, only
            // index 2 shows reply options; one pending local message means no history row shows
            // them.
            ChatHistoryItem(
                item = item,
                modifier = Modifier.padding(vertical = 4.dp),
                thinkingData = thinkingData,
                isThinkingExpanded = thinkingExpanded,
                onThinkingToggle = { onToggleThinkingContent(item.requestId) },
                processedContent = processedContent,
                replyOptions = optionsForMessage,
                onReplySelected = onOptionClick,
                showReplyOptions = isLastItem,
                itineraryMessageIds = itineraryMessageIds,
                itineraryAiReqId = itineraryAiReqId,
                planDetails = planDetailByAiReqId,
                insufficientBalanceAiReqIds = insufficientBalanceAiReqIds,
                onCollect = onCollect,
                onViewDetail = onViewDetail,
                onRecharge = onInsufficientBalanceClick,
                isSelectable = selectedMessageId == item.requestId,
                onEnableSelection = { messageId -> selectedMessageId = messageId },
                onCopy = { selectedMessageId = null }
            )
        }

        // 本地发送的用户消息
        itemsIndexed(
            items = userMessages,
            key = { index, item ->
                // requestId 为空时，使用 index + 创建时间 + 角色保证全局唯一
                item.requestId.ifBlank { "user-$index-${item.createdAt}-${item.role}" }
            },
            contentType = { _, item -> "history-${item.role}" }
        ) { index, item ->
            val isLastItem = index == userMessages.size - 1 && streamingMessages.isEmpty()

            // Here only the assistant role gets thinking data, while reply options below also
            // accept the system role.
            val thinkingData = if (item.role == "assistant") {
                localMessageThinkingData[item.requestId]
            } else {
                null
            }

            // Missing entries again default to collapsed.
            val thinkingExpanded = thinkingContentExpanded[item.requestId] ?: false

            val optionsForMessage = if (item.role == "assistant" || item.role == "system") {
                localMessageReplyOptions[item.requestId]
            } else {
                null
            }

            val itineraryAiReqId = itineraryAiReqIdByRequestId[item.requestId]

            // A local row shows reply options only if it is the last local message and no
            // streaming message exists yet.
            ChatHistoryItem(
                item = item,
                modifier = Modifier.padding(vertical = 4.dp),
                thinkingData = thinkingData,
                isThinkingExpanded = thinkingExpanded,
                onThinkingToggle = { onToggleThinkingContent(item.requestId) },
                replyOptions = optionsForMessage,
                onReplySelected = onOptionClick,
                showReplyOptions = isLastItem,
                itineraryMessageIds = itineraryMessageIds,
                itineraryAiReqId = itineraryAiReqId,
                planDetails = planDetailByAiReqId,
                insufficientBalanceAiReqIds = insufficientBalanceAiReqIds,
                onCollect = onCollect,
                onViewDetail = onViewDetail,
                onRecharge = onInsufficientBalanceClick,
                isSelectable = selectedMessageId == item.requestId,
                onEnableSelection = { messageId -> selectedMessageId = messageId },
                onCopy = { selectedMessageId = null }
            )
        }

        // AI思考中指示器
        if (isThinking && streamingMessages.isEmpty()) {
            // The indicator shows only while isThinking is set and no streaming message has
            // arrived; the first streaming message replaces it.
            item(contentType = "thinking-indicator") {
                ThinkingIndicator()
            }
        }

        // 流式消息
        // key 统一为 messageId；若 messageId 为空则回退到 receiveOrder 与 clientTimestamp。
        val streamingMessageList = streamingMessages.values.sortedWith(
            // 消息级别：按 sortTimestamp 排序
            compareBy<StreamingMessage> { it.getSortTimestamp() }
                // 块级别：如果消息级别比较返回0，则按接收顺序排序
                .thenBy { it.receiveOrder }
        )

        // Streaming messages are ordered by getSortTimestamp and then by receiveOrder, so two
        // messages with equal timestamps and receiveOrder 4 and 7 appear 4 first. The key uses
        // messageId and falls back to receiveOrder plus clientTimestamp when it is blank.
        items(
            items = streamingMessageList,
            key = { msg ->
                msg.messageId.ifBlank { "stream-${msg.receiveOrder}-${msg.clientTimestamp}" }
            },
            contentType = { _ ->
                "streaming-message"
            }
        ) { message ->
            val isLastStreaming = message == streamingMessageList.lastOrNull()

            // A toggle recorded for this messageId wins; otherwise expansion follows
            // isThinkingPhase, so an untouched message is expanded during the thinking phase and
            // collapses when the phase ends.
            val displayExpanded = thinkingContentExpanded[message.messageId] ?: isThinkingPhase

            // isLastMessage is true only for the element equal to the last entry of the sorted
            // list, so just the newest streaming message is treated as last.
            StreamingMessageItem(
                message = message,
                modifier = Modifier.padding(vertical = 4.dp),
                isThinkingContentExpanded = displayExpanded,
                onToggleThinkingContent = { onToggleThinkingContent(message.messageId) },
                isThinkingPhase = isThinkingPhase,
                onOptionClick = onOptionClick,
                isLastMessage = isLastStreaming
            )
        }

        // 底部占位
        item(contentType = "footer-spacer") {
            // The 16dp spacer keeps the final message clear of the list's bottom edge.
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}
