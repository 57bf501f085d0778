package com.evdanex.roadtravel.ui.activities.aichat.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evdanex.roadtravel.ui.activities.aichat.models.ListData

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 会话列表项
 *
 * @param chat 会话数据
 * @param isSelected 是否为当前会话
 * @param onClick 点击回调
 */
@Composable
fun ChatListItem(
    chat: ListData,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (isSelected) Color(0xFFEEF6FF) else Color(0xFFF7F8FA))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        Text(
            text = chat.title.ifEmpty { "新对话" },
            color = if (isSelected) Color(0xFF1990FF) else Color(0xFF333333),
            fontSize = 15.sp,
            fontWeight = if (isSelected) FontWeight.Medium else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // created_at 为秒级时间戳
        Text(
            text = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(chat.createdAt * 1000L)),
            color = Color(0xFF999999),
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 4.dp)
        )
    }
}
