package com.evdanex.roadtravel.ui.activities.aichat.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evdanex.roadtravel.ui.activities.aichat.models.ReplyOption

/**
 * 回复选项区域：每个选项一行，点击后直接发送该选项
 *
 * @param options 回复选项列表
 * @param onReplySelected 选项点击回调
 */
@Composable
fun ReplyOptionsSection(
    options: List<ReplyOption>,
    onReplySelected: (ReplyOption) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        options.forEach { option ->
            Text(
                text = option.text,
                color = Color(0xFF1990FF),
                fontSize = 14.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color(0xFFEEF6FF))
                    .clickable { onReplySelected(option) }
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            )
        }
    }
}
