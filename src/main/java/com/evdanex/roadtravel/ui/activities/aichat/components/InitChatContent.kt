package com.evdanex.roadtravel.ui.activities.aichat.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evdanex.roadtravel.basiclibrary.image.components.NetworkImage
import com.evdanex.roadtravel.basiclibrary.mvvm.extensions.UiStateHandler
import com.evdanex.roadtravel.basiclibrary.mvvm.state.UiState
import com.evdanex.roadtravel.ui.activities.aichat.models.InitChatData

/**
 * 对话初始内容：logo、标语和开场提示词，点击提示词直接发送
 *
 * @param initChatState 初始化数据状态（chat/index）
 * @param onStarterClick 提示词点击回调
 * @param onRefreshData 加载失败时的重试回调
 */
@Composable
fun InitChatContent(
    initChatState: UiState<InitChatData>,
    onStarterClick: (String) -> Unit,
    onRefreshData: () -> Unit = {}
) {
    UiStateHandler(
        uiState = initChatState,
        onRetry = onRefreshData
    ) { data ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item(content = topSpacerItem)

            if (data.logo.isNotEmpty()) {
                item {
                    NetworkImage(
                        url = data.logo,
                        contentDescription = "logo",
                        modifier = Modifier.size(72.dp)
                    )
                }
            }

            if (data.slogan.isNotEmpty()) {
                item {
                    Text(
                        text = data.slogan,
                        color = Color(0xFF333333),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center
                    )
                }
            }

            item { Spacer(modifier = Modifier.height(8.dp)) }

            items(data.prompts) { prompt ->
                Text(
                    text = prompt,
                    color = Color(0xFF333333),
                    fontSize = 15.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.White)
                        .clickable { onStarterClick(prompt) }
                        .padding(horizontal = 16.dp, vertical = 12.dp)
                )
            }

            item(content = bottomSpacerItem)
        }
    }
}

// List item that adds 50dp of vertical space
internal val topSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(
        modifier = Modifier.height(50.dp)
    )
}

// List item that adds 100dp of vertical space
internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(
        modifier = Modifier.height(100.dp)
    )
}
