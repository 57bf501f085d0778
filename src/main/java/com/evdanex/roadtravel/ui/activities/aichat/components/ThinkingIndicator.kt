/*
 * Shows a left-aligned chat bubble with an emoji and a label whose trailing dots cycle from none
 * to three. An infinite float animation drives the dots and restarts every 1200 ms. The animated
 * value is read during composition, so the label text is rebuilt as the value changes.
 */
package com.evdanex.roadtravel.ui.activities.aichat.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * AI思考中指示器：发送消息后、第一条流式消息到达前显示
 */
@Composable
fun ThinkingIndicator(modifier: Modifier = Modifier) {
    // The transition keeps running for as long as the indicator stays in composition, and stops
    // when it leaves.
    val transition = rememberInfiniteTransition(label = "thinking")
    // 0..3 循环，取整后作为省略号的点数
    val dots by transition.animateFloat(
        initialValue = 0f,
        targetValue = 4f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "thinking_dots"
    )

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start
    ) {
        // Only the top-start corner is square, so the bubble's sharp corner sits at its top-left
        // edge.
        Row(
            modifier = Modifier
                .background(Color.White, RoundedCornerShape(topStart = 0.dp, topEnd = 10.dp, bottomEnd = 10.dp, bottomStart = 10.dp))
                .padding(horizontal = 15.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("🤔", fontSize = 12.sp)
            // The value climbs linearly over 1200 ms, so each dot count lasts about 300 ms; at 700
            // ms the value is about 2.33 and two dots show. coerceAtMost(3) covers the moment the
            // value reaches exactly 4.
            Text(
                text = "正在思考" + ".".repeat(dots.toInt().coerceAtMost(3)),
                color = Color(0xFF666666),
                fontSize = 14.sp
            )
        }
    }
}
