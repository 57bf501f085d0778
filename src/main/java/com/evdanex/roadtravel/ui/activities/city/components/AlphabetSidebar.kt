/*
 * Draws a narrow vertical index strip for a list, with optional special entries at the top
 * followed by one circular button per letter. Tapping a letter gives haptic feedback, highlights
 * it briefly and reports it through onAlphabetClick. Special entries instead send the fixed keys
 * "SELECTED", "LOCATION" or "HOT" through onLetterClick. The tap highlight and its pending reset
 * job are remembered state inside AlphabetSidebar, while the caller supplies
 * currentVisibleAlphabet for a separate, fainter highlight.
 */
package com.evdanex.roadtravel.ui.activities.city.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun AlphabetSidebar(
    modifier: Modifier = Modifier,
    alphabetList: List<String>,
    currentVisibleAlphabet: String? = null,
    showCurrent: Boolean = false,
    showLocation: Boolean = false,
    showHot: Boolean = false,
    // 字母点击回调
    onAlphabetClick: (String) -> Unit,
    // 特殊项点击回调（SELECTED、LOCATION、HOT）
    onLetterClick: (String) -> Unit = {}
) {
    // Read once from the composition local and captured by every click lambda below, so all
    // entries use the same haptic source.
    val haptic = LocalHapticFeedback.current
    // Holds the most recently tapped letter until the delayed reset clears it. Null means no tap
    // highlight, and because this is state, each change recomposes the letter rows.
    val selectedAlphabet = remember { mutableStateOf<String?>(null) }
    // 用于存放重置延迟任务的协程作用域
    val coroutineScope = rememberCoroutineScope()
    // Keeps the handle of the pending reset. For example, if A is tapped and then B 100 ms later,
    // cancelling A's job stops it from clearing B's highlight only 100 ms after B was tapped.
    val resetJob = remember { mutableStateOf<Job?>(null) }

    Box(
        modifier = modifier
            .fillMaxHeight()
            .padding(start = 8.dp, top = 16.dp, end = 12.dp, bottom = 16.dp)
    ) {
        // Each item is 20 dp, so the 36 dp column centers it horizontally, and spacedBy(0.dp)
        // stacks items with no gap.
        LazyColumn(
            modifier = Modifier
                .width(36.dp)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(0.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 可选的顶部特殊项
            if (showCurrent) {
                // Special entries always appear above the letters, in the order current, location,
                // hot. Each one reports a fixed key rather than its visible label.
                item {
                    SpecialSectionItem("当前", {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onLetterClick("SELECTED")
                    })
                }
            }
            // Shown only when showLocation is true, and its tap reports the "LOCATION" key.
            if (showLocation) {
                item {
                    SpecialSectionItem("定位", {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onLetterClick("LOCATION")
                    })
                }
            }
            // Shown only when showHot is true, and its tap reports the "HOT" key.
            if (showHot) {
                item {
                    SpecialSectionItem("热门", {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onLetterClick("HOT")
                    })
                }
            }

            // 字母项
            items(alphabetList) { letter ->
                val isSelected = selectedAlphabet.value == letter
                // This flag comes from the caller and is independent of taps, so a letter can be
                // both current and selected.
                val isCurrent = currentVisibleAlphabet == letter

                // The trailing lambda becomes AlphabetItem's onClick.
                AlphabetItem(
                    label = letter,
                    isSelected = isSelected,
                    isCurrent = isCurrent
                ) {
                    // The highlight is set before the haptic pulse and the callback, so the tapped
                    // row recomposes as selected even if the callback scrolls the list.
                    selectedAlphabet.value = letter
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    // 字母点击回调
                    onAlphabetClick(letter)

                    // 延时重置选中状态
                    resetJob.value?.cancel()
                    resetJob.value = coroutineScope.launch {
                        // The tapped letter stays highlighted for about 200 ms, then this
                        // coroutine clears it. Each tap replaces any pending reset.
                        delay(200)
                        // This runs only if no newer tap cancelled the job during the 200 ms
                        // delay.
                        selectedAlphabet.value = null
                    }
                }
            }
        }
    }
}

// 提取出单独的字母按钮组件 (Custom Composable)
@Composable
internal fun AlphabetItem(
    modifier: Modifier = Modifier,
    label: String,
    isSelected: Boolean,
    isCurrent: Boolean = false,
    onClick: () -> Unit
) {
    // 背景色：选中时用主色，当前位置稍淡，其余透明
    val backgroundColor = when {
        // Selected is checked first, so a letter that is both selected and current gets the full
        // primary background.
        isSelected -> MaterialTheme.colorScheme.primary
        isCurrent -> MaterialTheme.colorScheme.primary.copy(alpha = 0.3f)
        else -> Color.Transparent
    }

    // Clipping before background and clickable keeps both the fill and the touch ripple inside the
    // circle.
    Box(
        modifier = modifier
            .size(20.dp)
            .clip(CircleShape)
            .background(backgroundColor)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Bold text marks the tapped letter, and every other letter uses Medium weight.
        val textStyle = MaterialTheme.typography.labelSmall.copy(
            fontSize = 9.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
        )

        // 文字颜色：选中时用 onPrimary，当前位置用主色，其余半透明主色
        val textColor = when {
            // This pairs with the full primary background above so the selected letter stays
            // readable.
            isSelected -> MaterialTheme.colorScheme.onPrimary
            isCurrent -> MaterialTheme.colorScheme.primary
            else -> MaterialTheme.colorScheme.primary.copy(alpha = 0.7f)
        }

        Text(
            text = label,
            color = textColor,
            style = textStyle
        )
    }
}

// 特殊Section项组合函数
@Composable
private fun SpecialSectionItem(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Special entries have no selected or current state. Their text is always primary at 70%
    // alpha, and the 8 sp font is one size smaller than the letter entries.
    Box(
        modifier = modifier
            .size(20.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick)
            .background(Color.Transparent), // 这里假设没有选中状态
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.7f),
            fontSize = 8.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
