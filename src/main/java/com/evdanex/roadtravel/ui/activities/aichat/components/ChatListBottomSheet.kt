package com.evdanex.roadtravel.ui.activities.aichat.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evdanex.roadtravel.basiclibrary.mvvm.extensions.UiStateHandler
import com.evdanex.roadtravel.basiclibrary.mvvm.state.UiState
import com.evdanex.roadtravel.ui.activities.aichat.models.ChatListData

/**
 * 会话列表底部弹窗
 *
 * @param chatListState 会话列表状态
 * @param currentSelectedContextId 当前会话ID，对应项高亮
 * @param onSelectConversation 选择会话回调（contextId, title）
 * @param onDismiss 关闭弹窗回调
 * @param onCreateNewConversation 新建对话回调
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatListBottomSheet(
    chatListState: UiState<ChatListData>,
    currentSelectedContextId: String,
    onSelectConversation: (String, String) -> Unit,
    onDismiss: () -> Unit,
    onCreateNewConversation: () -> Unit
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Color.White
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.7f)
                .navigationBarsPadding()
        ) {
            // 标题栏
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "对话记录",
                    color = Color(0xFF333333),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = "新对话",
                    color = Color(0xFF1990FF),
                    fontSize = 15.sp,
                    modifier = Modifier
                        .clickable {
                            onCreateNewConversation()
                            onDismiss()
                        }
                        .padding(8.dp)
                )
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.Center
            ) {
                UiStateHandler(uiState = chatListState) { data ->
                    if (data.list.isEmpty()) {
                        Text(text = "暂无对话记录", color = Color(0xFF999999), fontSize = 14.sp)
                    } else {
                        val itemContent = remember(data.list, currentSelectedContextId, onSelectConversation) {
                            ChatListItemContent(data.list, currentSelectedContextId, onSelectConversation)
                        }
                        LazyColumn(modifier = Modifier.fillMaxSize()) {
                            items(count = data.list.size) { index -> itemContent(this, index) }
                        }
                    }
                }
            }
        }
    }
}
