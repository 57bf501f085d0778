/*
 * Shows the message center: a title bar with a mark-all-read action, a count line, and a
 * pull-to-refresh list of messages. Two view model flows drive it: uiState feeds the count line,
 * and messageListState feeds the list through UiStateHandler. A separate uiEvents flow delivers
 * one-off toasts. Opening and deleting pass a message id to the view model, while mark-all-read
 * and refresh take no arguments. The screen keeps no list of its own and redraws when those flows
 * emit.
 */
package com.evdanex.roadtravel.ui.fragments.message

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.evdanex.roadtravel.basiclibrary.mvvm.extensions.DefaultEmptyContent
import com.evdanex.roadtravel.basiclibrary.mvvm.extensions.UiStateHandler
import com.evdanex.roadtravel.basiclibrary.mvvm.state.UiEvent
import com.evdanex.roadtravel.basiclibrary.mvvm.state.UiState
import com.evdanex.roadtravel.ui.components.titlebar.RightIconButton
import com.evdanex.roadtravel.ui.components.titlebar.TitleBar

/**
 * 消息中心页面
 * 列表、点击打开（标记已读）、全部已读、删除、下拉刷新
 */
@Composable
fun MessageScreen(viewModel: MessageViewModel = hiltViewModel()) {
    // The context is captured here for the Toast shown from the event collector.
    val context = LocalContext.current
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val listState by viewModel.messageListState.collectAsStateWithLifecycle()

    // 一次性事件：只处理Toast
    LaunchedEffect(viewModel) {
        // Keyed on viewModel, the collector starts once and runs until the screen leaves
        // composition or the view model changes. Each event is unwrapped with
        // getContentIfNotHandled, and only a ShowToast result is acted on, so null and other event
        // types are ignored here.
        viewModel.uiEvents.collect { event ->
            val uiEvent = event.getContentIfNotHandled()
            if (uiEvent is UiEvent.ShowToast) {
                Toast.makeText(context, uiEvent.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // The transparent container lets the screen background show through behind the title bar.
        TitleBar(
            title = "消息",
            rightIconButtons = listOf(
                RightIconButton(
                    imageVector = Icons.Default.DoneAll,
                    contentDescription = "全部已读",
                    onClick = { viewModel.markAllAsRead() }
                )
            ),
            containerColor = Color.Transparent
        )
        // uiState 变化时重组，统计文本随之更新
        Text(
            text = if (uiState.totalMessages > 0) viewModel.getMessageStats() else "",
            modifier = Modifier.padding(horizontal = 16.dp),
            color = Color(0xFF999999),
            fontSize = 12.sp
        )
        // The refresh indicator shows whenever the list state is Loading, whether it was started
        // by a pull or by another reload.
        PullToRefreshBox(
            isRefreshing = listState is UiState.Loading,
            onRefresh = { viewModel.refresh() },
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
        ) {
            // loadingContent is empty, so loading shows only the pull-to-refresh indicator rather
            // than a second spinner; retry on error calls the same refresh.
            UiStateHandler(
                uiState = listState,
                onRetry = { viewModel.refresh() },
                loadingContent = {}
            ) { messages ->
                if (messages.isEmpty()) {
                    // A successful load with no messages shows the empty placeholder instead of a
                    // bare list.
                    DefaultEmptyContent("暂无消息")
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Keying by id keeps each row's composition tied to its message when
                        // another message is deleted.
                        items(messages, key = { it.id }) { message ->
                            MessageItem(
                                message = message,
                                onClick = { viewModel.openMessage(message.id) },
                                onDelete = { viewModel.deleteMessage(message.id) }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * 单条消息：类型图标、发送者、时间、内容摘要、未读红点、删除按钮
 */
@Composable
private fun MessageItem(
    message: Message,
    onClick: () -> Unit,
    onDelete: () -> Unit
) {
    // Unread messages get both the red dot and a bold sender name; the icon and tint come from the
    // message type.
    val (icon, tint) = message.type.iconAndColor()
    // clickable comes before padding, so the whole card responds to taps. There is no end padding
    // because the trailing IconButton brings its own touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(start = 12.dp, top = 12.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box {
            // The circle uses the type tint at 12% alpha behind the full-tint icon.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .background(tint.copy(alpha = 0.12f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = message.type.displayName,
                    modifier = Modifier.size(22.dp),
                    tint = tint
                )
            }
            if (!message.isRead) {
                // The outer Box stacks this dot over the top-end corner of the icon circle.
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .background(Color(0xFFFF4444), CircleShape)
                        .align(Alignment.TopEnd)
                )
            }
        }
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets a long sender name shrink with an ellipsis so the time stays
                // visible at the end.
                Text(
                    text = message.senderName,
                    modifier = Modifier.weight(1f),
                    color = Color(0xFF1A1A1F),
                    fontSize = 15.sp,
                    fontWeight = if (message.isRead) FontWeight.Normal else FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(text = message.time, color = Color(0xFF999999), fontSize = 12.sp)
            }
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = message.content,
                color = Color(0xFF666666),
                fontSize = 13.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The delete button consumes its own click, so tapping it deletes without also opening the
        // message.
        IconButton(onClick = onDelete) {
            Icon(
                imageVector = Icons.Outlined.Delete,
                contentDescription = "删除消息",
                tint = Color(0xFF999999)
            )
        }
    }
}

/**
 * The when is exhaustive over MessageType, so adding a type fails to compile until it gets a
 * branch. TEXT and SYSTEM share the same blue and differ only by icon.
 */
private fun MessageType.iconAndColor(): Pair<ImageVector, Color> = when (this) {
    MessageType.TEXT -> Icons.Default.Email to Color(0xFF1890FF)
    MessageType.SYSTEM -> Icons.Default.Notifications to Color(0xFF1890FF)
    MessageType.AI_PLAN -> Icons.Default.AutoAwesome to Color(0xFF7B61FF)
    MessageType.CUSTOMER_SERVICE -> Icons.Default.SupportAgent to Color(0xFF00B578)
    MessageType.REMINDER -> Icons.Default.Alarm to Color(0xFFFF8F1F)
    MessageType.PROMOTION -> Icons.Default.LocalOffer to Color(0xFFFF4444)
}
