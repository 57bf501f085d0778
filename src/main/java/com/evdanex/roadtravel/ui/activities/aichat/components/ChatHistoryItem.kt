/*
 * Renders one chat history entry as a Compose row, choosing between an itinerary card and a chat
 * bubble for each item. Assistant and system items can turn into an ItineraryItem card, and
 * everything else is drawn as a bubble: a blue gradient on the right for users, white on the left
 * for all other roles. All state is owned by the caller. Thinking expansion comes in through
 * isThinkingExpanded and goes out through onThinkingToggle, and user-message selection comes in
 * through isSelectable and goes out through onEnableSelection. Reply options come from the
 * caller's list, or are parsed from the message text by parseHistoryReplyOptions, and a chosen
 * option is handed to onReplySelected.
 */
package com.evdanex.roadtravel.ui.activities.aichat.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evdanex.roadtravel.ui.activities.aichat.models.ChatHistoryItem
import com.evdanex.roadtravel.ui.activities.aichat.models.ReplyOption
import com.evdanex.roadtravel.ui.activities.aichat.models.ThinkingData
import com.evdanex.roadtravel.ui.activities.plan.models.PlanDetailData

/**
 * Stateless entry point: it only reads its parameters and reports taps through callbacks, so
 * expanding thinking or enabling selection has a visible effect only when the caller changes the
 * state it passes back in.
 */
@Composable
fun ChatHistoryItem(
    modifier: Modifier = Modifier,
    item: ChatHistoryItem,
    thinkingData: ThinkingData? = null,
    isThinkingExpanded: Boolean = false,
    onThinkingToggle: () -> Unit = {},
    processedContent: String? = null,
    onReplySelected: (ReplyOption) -> Unit = {},
    replyOptions: List<ReplyOption>? = null,
    itineraryMessageIds: Set<String> = emptySet(),
    itineraryAiReqId: String? = null,
    planDetails: Map<String, PlanDetailData> = emptyMap(),
    insufficientBalanceAiReqIds: Set<String> = emptySet(),
    onCollect: (aiReqId: String, planId: Int, isCollected: Boolean) -> Unit = { _, _, _ -> },
    onViewDetail: (aiReqId: String) -> Unit = {},
    onRecharge: () -> Unit = {},
    // 控制回复选项显示
    showReplyOptions: Boolean = false,
    isSelectable: Boolean = false,
    onEnableSelection: (String) -> Unit = {},
    onCopy: () -> Unit = {} // 复制回调
) {
    // Only "assistant" and "system" count as AI roles. Any role other than "user" still falls
    // through to the left-aligned white bubble, but it gets no thinking section and no reply
    // options.
    val isAssistant = item.role == "assistant" || item.role == "system"
    
    // Assistant and system items render as an itinerary card instead of a bubble when their
    // requestId is in itineraryMessageIds, or when needMore is false and contentType is empty. The
    // early return means thinking data, processedContent and reply options are never shown for
    // such items.
    if (isAssistant && (itineraryMessageIds.contains(item.requestId) || (!item.needMore && item.contentType.isEmpty()))) {
         // A non-null itineraryAiReqId overrides the item's own requestId, so every card drawn
         // while it is set reads the same plan detail and balance flag.
         val reqId = itineraryAiReqId ?: item.requestId
         // The lookup may find nothing; planDetail is then null and is passed to ItineraryItem as
         // it is.
         val planDetail = planDetails[reqId]
         // The balance flag is read with the same reqId, so it always describes the same request
         // as planDetail.
         val isInsufficientBalance = insufficientBalanceAiReqIds.contains(reqId)
         
         Row(
            modifier = modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // onRefresh wraps the refresh text in a ReplyOption, so a refresh travels the same
            // onReplySelected path as a tapped reply option.
            ItineraryItem(
                modifier = Modifier.fillMaxWidth(),
                aiReqid = reqId,
                data = planDetail,
                insufficientBalance = isInsufficientBalance,
                onFavorite = onCollect,
                onDetail = onViewDetail,
                onRefresh = { msg -> onReplySelected(ReplyOption(text = msg)) },
                onRecharge = onRecharge
            )
        }
        return
    }

    // User rows are pushed to the end edge; every other role starts at the leading edge.
    Row(
        modifier = modifier
            .fillMaxWidth(),
        horizontalArrangement = if (item.role == "user") Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The bubble only wraps its content's width. The corner nearest the sender is square:
        // top-end for the user, top-start for everyone else.
        Box(
            modifier = Modifier
                .wrapContentWidth()
                .then(
                    if (item.role == "user") {
                        // User bubble: a left-to-right gradient between two blues, with white text
                        // supplied later by UserMessageWithCopy.
                        Modifier
                            .background(
                                brush = Brush.horizontalGradient(
                                    colors = listOf(
                                        Color(0xFF35C3FF), // 左侧颜色
                                        Color(0xFF1890FF)  // 右侧颜色
                                    )
                                ),
                                shape = RoundedCornerShape(topStart = 10.dp, topEnd = 0.dp, bottomEnd = 10.dp, bottomStart = 10.dp)
                            )
                            .padding(horizontal = 15.dp, vertical = 8.dp)
                    } else {
                        // Non-user bubble: plain white with dark text, and the same 15×8 dp
                        // padding as the user bubble.
                        Modifier
                            .background(Color.White, RoundedCornerShape(topStart = 0.dp, topEnd = 10.dp, bottomEnd = 10.dp, bottomStart = 10.dp))
                            .padding(horizontal = 15.dp, vertical = 8.dp)
                    }
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // 只对AI消息显示思考内容
            if ((item.role == "assistant" || item.role == "system") && thinkingData != null) {
                // This Column holds the header, the thinking text, the answer and the reply
                // options. A tap anywhere in it that no child consumes calls onThinkingToggle, and
                // indication = null means the tap shows no ripple.
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) { onThinkingToggle() }
                ) {
                    // 思考完成标题
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.padding(bottom = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text("🤔", fontSize = 12.sp)
                        Text(
                            text = "思考完成",
                            color = Color(0xFF666666),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium
                        )
                        // The arrow points up (ExpandLess) while expanded and down while
                        // collapsed. Its content description switches to match.
                        Icon(
                            imageVector = if (isThinkingExpanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                            contentDescription = if (isThinkingExpanded) "收起" else "展开",
                            tint = Color(0xFF666666),
                            modifier = Modifier.size(16.dp)
                        )
                    }

                    // 展开的思考内容
                    AnimatedVisibility(
                        visible = isThinkingExpanded,
                        enter = expandVertically(expandFrom = Alignment.Top),
                        exit = shrinkVertically(shrinkTowards = Alignment.Top)
                    ) {
                        // The divider after the thinking text depends on item.content, not on
                        // processedContent. If item.content is empty, no divider is drawn even
                        // when processedContent has text.
                        Column {
                            if (thinkingData.content.isNotEmpty()) {
                                ChatMarkdownText(
                                    text = thinkingData.content,
                                    textColor = Color(0xFF666666),
                                    compact = true
                                )
                            }

                            if (item.content.isNotEmpty()) {
                                Spacer(modifier = Modifier.height(8.dp))
                                HorizontalDivider(
                                    color = Color(0xFFE0E0E0),
                                    thickness = 0.5.dp
                                )

                                Spacer(modifier = Modifier.height(8.dp))
                            }
                        }
                    }

                    // 思考摘要
                    if (!isThinkingExpanded && thinkingData.content.isNotEmpty()) {
                        // The summary is the first 30 characters, with "..." only when the text is
                        // longer. For example, 45 characters become 30 + "...", while exactly 30
                        // characters show unchanged; maxLines = 1 may still clip it.
                        Text(
                            text = thinkingData.content.take(30) + if (thinkingData.content.length > 30) "..." else "",
                            color = Color(0xFF888888),
                            fontSize = 11.sp,
                            modifier = Modifier.padding(bottom = 8.dp),
                            maxLines = 1
                        )

                        // This separates the collapsed summary from the answer, and it uses the
                        // same item.content test as the expanded branch.
                        if (item.content.isNotEmpty()) {
                            HorizontalDivider(
                                color = Color(0xFFE0E0E0),
                                thickness = 0.5.dp
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                        }
                    }

                    // 优先使用processedContent
                    val displayContent = processedContent ?: item.content
                    
                        // processedContent wins even when it is an empty string, so "" hides the
                        // answer even if item.content has text.
                        if (displayContent.isNotEmpty()) {
                            ChatMarkdownText(
                            text = displayContent,
                            textColor = Color(0xFF333333)
                            )
                        }

                     // 渲染回复选项，仅当showReplyOptions=true时显示
                     if (showReplyOptions) {
                    // 优先使用传入的 replyOptions，否则从内容中解析
                    val options = replyOptions ?: if (item.content.contains("您可以回复")) parseHistoryReplyOptions(item.content) else emptyList()
                    // Options appear only when the list is non-empty. A non-null but empty
                    // replyOptions blocks parsing, so nothing is shown even when the content holds
                    // the marker.
                    if (options.isNotEmpty() && (replyOptions != null || item.content.contains("您可以回复"))) {
                        Spacer(modifier = Modifier.height(8.dp))
                            ReplyOptionsSection(
                                options = options,
                                onReplySelected = onReplySelected
                            )
                         }
                     }
                }
            } else {
                // 对于用户消息和没有思考内容的AI消息，使用原始内容或处理过的内容
                val displayContent = if ((item.role == "assistant" || item.role == "system") && processedContent != null) {
                    // This value is used only for assistant or system items with non-null
                    // processedContent. User messages always show raw item.content.
                    processedContent
                } else {
                    item.content
                }

                // 只对AI消息打印日志
                if (item.role == "assistant" || item.role == "system") {
                    // These lines write to standard output every time this branch composes for an
                    // AI item without thinking data, logging at most 50 characters of each text.
                    println("ChatHistoryItem: 显示普通AI消息 ${item.requestId}，无思考内容")
                    println("ChatHistoryItem: processedContent=${processedContent?.take(50)}")
                    println("ChatHistoryItem: 原始内容=${item.content.take(50)}")
                }

                if (item.role == "user") {
                    // Only user messages get long-press selection, and the item's requestId serves
                    // as the id reported to onEnableSelection.
                    UserMessageWithCopy(
                        content = displayContent,
                        color = Color.White,
                        messageId = item.requestId,
                        isSelectable = isSelectable,
                        onEnableSelection = onEnableSelection,
                        onCopy = onCopy
                    )
                } else {
                    // Any role other than "user" in this branch renders as non-selectable markdown
                    // in dark text.
                    ChatMarkdownText(
                        text = displayContent,
                        textColor = Color(0xFF333333)
                    )
                }
                
                // 渲染回复选项（没有思考内容的情况），仅当showReplyOptions=true时显示
                if ((item.role == "assistant" || item.role == "system") && showReplyOptions) {
                // 优先使用传入的 replyOptions，否则从内容中解析
                val optionsToDisplay = replyOptions ?: if (item.content.contains("您可以回复")) {
                    parseHistoryReplyOptions(item.content)
                } else emptyList()
                
                // This follows the same rule as the thinking branch: a caller-supplied list, even
                // an empty one, replaces parsing, and nothing is drawn when the result is empty.
                if (optionsToDisplay.isNotEmpty() && (replyOptions != null || item.content.contains("您可以回复"))) {
                    Spacer(modifier = Modifier.height(8.dp))
                    ReplyOptionsSection(
                        options = optionsToDisplay,
                        onReplySelected = onReplySelected
                    )
                }
            }
        }
    }
}
}

/**
 * 思考内容区域
 */
@Composable
private fun ThinkingContentSection(
    thinkingData: ThinkingData,
    isThinkingExpanded: Boolean,
    onThinkingToggle: () -> Unit,
    modifier: Modifier = Modifier
) {
    // This is a standalone thinking block. Unlike the inline version above, it shows
    // durationSeconds in the header, always draws a divider above the expanded text, and shows a
    // placeholder when the content is empty.
    Column(
        modifier = modifier
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) { onThinkingToggle() }
    ) {
        // 思考完成标题
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("🤔", fontSize = 12.sp)
            // The header includes the duration; for example, durationSeconds 12 gives "思考完成
            // (12秒)".
            Text(
                text = "思考完成 (${thinkingData.durationSeconds}秒)",
                color = Color(0xFF666666),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
            Icon(
                imageVector = if (isThinkingExpanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                contentDescription = if (isThinkingExpanded) "收起" else "展开",
                tint = Color(0xFF666666),
                modifier = Modifier.size(16.dp)
            )
        }

        // 展开的思考内容
        AnimatedVisibility(
            visible = isThinkingExpanded,
            enter = expandVertically(expandFrom = Alignment.Top),
            exit = shrinkVertically(shrinkTowards = Alignment.Top)
        ) {
            Column {
                // The divider sits before the thinking text and is shown whenever the section is
                // expanded, whatever the content.
                HorizontalDivider(
                    color = Color(0xFFE0E0E0),
                    thickness = 0.5.dp,
                    modifier = Modifier.padding(vertical = 6.dp)
                )

                if (thinkingData.content.isNotEmpty()) {
                    ChatMarkdownText(
                        text = thinkingData.content,
                        textColor = Color(0xFF666666),
                        compact = true
                    )
                } else {
                    // When the content is empty, expanding still reveals something: this grey
                    // placeholder instead of a blank area.
                    Text(
                        text = "暂无思考内容",
                        color = Color(0xFF999999),
                        fontSize = 12.sp,
                        modifier = Modifier.padding(vertical = 8.dp)
                    )
                }
            }
        }

        // 思考摘要
        if (!isThinkingExpanded && thinkingData.content.isNotEmpty()) {
            // This uses the same 30-character truncation as the inline summary, but with top
            // padding because nothing else follows it here.
            Text(
                text = thinkingData.content.take(30) + if (thinkingData.content.length > 30) "..." else "",
                color = Color(0xFF888888),
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 2.dp),
                maxLines = 1
            )
        }
    }
}

/**
 * 解析历史消息中的回复选项
 */
private fun parseHistoryReplyOptions(content: String): List<ReplyOption> {
    // The parse is line-based and splits only on "\n", so a "\r" left at the end of a line is
    // removed later by trim().
    val lines = content.split("\n")
    val options = mutableListOf<ReplyOption>()
    // This flag is never reset. Once the marker is seen, every later non-blank line becomes an
    // option, including trailing text after the list.
    var inReplySection = false

    for (line in lines) {
        val trimmed = line.trim()

        // 检测到"您可以回复"标记
        if (trimmed.contains("您可以回复")) {
            inReplySection = true
            // Skipping the marker line means any text after the marker on that same line is not
            // captured as an option.
            continue
        }

        // 在回复区域内，提取列表项
        if (inReplySection && trimmed.isNotEmpty()) {
            // Each prefix is removed at most once, in this order, and only at the very start. For
            // example, "- 1. 走高速" loses "-", leaving " 1. 走高速"; the leading space blocks the "1."
            // match, so trim gives "1. 走高速". Numbers above 5, such as "6. 住宿", keep their prefix.
            val text = trimmed
                .removePrefix("-")
                .removePrefix("•")
                .removePrefix("*")
                .removePrefix("1.")
                .removePrefix("2.")
                .removePrefix("3.")
                .removePrefix("4.")
                .removePrefix("5.")
                .trim()

            // A line that is only a bullet, such as "-", trims to empty and is dropped.
            if (text.isNotEmpty() && !text.startsWith("【您可以回复】")) {
                options.add(ReplyOption(text))
            }
        }
    }

    // The result is empty when the marker never appears. Example: "好的\n【您可以回复】\n- 去西湖\n2.
    // 看日出\n\n更多" yields "去西湖", "看日出" and "更多".
    return options
}

/**
 * 可复制的用户消息组件 - 长按后启用文本选择
 */
@Composable
private fun UserMessageWithCopy(
    content: String,
    color: Color,
    messageId: String,
    isSelectable: Boolean,
    onEnableSelection: (String) -> Unit,
    onCopy: () -> Unit,
    modifier: Modifier = Modifier
) {
    // pointerInput is keyed on messageId and onEnableSelection, so the gesture detector restarts
    // when either changes. A long press only reports the id; selection turns on only when the
    // caller passes isSelectable = true back.
    Box(
        modifier = modifier
            .pointerInput(messageId, onEnableSelection) {
                detectTapGestures(
                    onLongPress = {
                        // 长按启用文本选择
                        onEnableSelection(messageId)
                    }
                )
            },
        contentAlignment = Alignment.TopStart
    ) {
        // When selectable, the same markdown text is wrapped in a SelectionContainer, which lets
        // the system text-selection UI act on it.
        if (isSelectable) {
            // 可选择状态：包裹在 SelectionContainer 中
            SelectionContainer {
                com.evdanex.roadtravel.ui.activities.aichat.components.ChatMarkdownText(
                    text = content,
                    textColor = color
                )
            }
        } else {
            // 不可选择状态

            com.evdanex.roadtravel.ui.activities.aichat.components.ChatMarkdownText(
                text = content,
                textColor = color
            )
        }
    }
}
