/*
 * Draws one tab of the login tab header as a full-height clickable box whose background, text
 * colour and underline change with the selection. The caller owns the selection: it passes
 * selected and side and receives taps through onClick, so the only state kept here is the
 * remembered interaction source.
 */
package com.evdanex.roadtravel.ui.activities.login.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 单个顶部 Tab
 * - 选中：白底 + 顶部圆角 + 蓝色下划线
 * - 未选中：透明背景
 */
@Composable
fun LoginTabItem(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    side: TabSide,
    onClick: () -> Unit
) {
    // 蓝色
    val indicatorColor = Color(0xFF1890FF)
    // 形状：选中时顶部两角圆角；未选中时按左右侧取不同的圆角
    val shape = when (side) {
        // When selected, both sides use the same shape. Only the unselected shape differs: Left
        // rounds just its top-start corner, while Right rounds top-end and bottom-start.
        TabSide.Left -> if (selected)RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp, bottomStart = 0.dp, bottomEnd = 0.dp)
        else RoundedCornerShape(topStart = 14.dp, topEnd = 0.dp, bottomStart = 0.dp, bottomEnd = 0.dp)
        TabSide.Right -> if (selected)RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp, bottomStart = 0.dp, bottomEnd = 0.dp)
        else RoundedCornerShape(topStart = 0.dp, topEnd = 14.dp, bottomStart = 14.dp, bottomEnd = 0.dp)
    }
    // The caller's modifier comes first in the chain, and the box then fills the parent's height.
    // indication = null turns off the ripple on tap.
    Box(
        modifier = modifier
            .fillMaxHeight()
            .background(
                color = if (selected) Color.White else Color.Transparent,
                shape = shape
            )
            .clickable(
                indication = null,
                interactionSource = remember { MutableInteractionSource() },
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = text,
                color = if (selected) Color.Black else Color(0xFF999999),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )

            // The column grows by the 1 dp spacer plus the 4 dp bar only when selected. Centering
            // then moves the label up by 2.5 dp.
            if (selected) {
                Spacer(modifier = Modifier.height(1.dp))
                // The bar is a fixed 70 dp wide whatever the text length. Its 2 dp corners are
                // half its 4 dp height, so its ends are fully round.
                Box(
                    modifier = Modifier
                        .width(70.dp)
                        .height(4.dp)
                        .background(indicatorColor,  shape = RoundedCornerShape(2.dp))
                )
            }
        }
    }
}
