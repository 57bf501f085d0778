/*
 * Shows a horizontally scrolling row of tag chips that the caller selects. The caller owns the
 * selection: a chip is highlighted when its position equals selectedIndex, and a tap passes that
 * position to onTagSelected, which must update selectedIndex for the highlight to move.
 */
package com.evdanex.roadtravel.ui.fragments.home.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evdanex.roadtravel.ui.components.skeleton.SmartSkeletonWrapper

/**
 * 热门标签列表组件（支持骨架屏）
 * 横向滚动的热门标签列表
 *
 * @param hotCities 热门标签列表
 * @param selectedIndex 当前选中的标签索引
 * @param onTagSelected 标签选择回调
 * @param isLoading 是否显示骨架屏
 * @param modifier Modifier 修饰符（可选）
 */
@Composable
fun SmartHotTagsList(
    hotCities: List<String>,
    selectedIndex: Int,
    onTagSelected: (Int) -> Unit,
    isLoading: Boolean = false,
    modifier: Modifier = Modifier
) {
    // The whole row is the wrapper's content, with isLoading passed straight through, so the row
    // is built the same way whatever that flag is.
    SmartSkeletonWrapper(isLoading = isLoading) {
        LazyRow(
            modifier = modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Keys are list positions, so duplicate tag strings never clash; a selectedIndex of -1
            // or past the end highlights no chip.
            itemsIndexed(items = hotCities, key = { index, _ -> index }) { index, tag ->
                val isSelected = selectedIndex == index
                // 选中用蓝色背景，未选中用浅黄色背景
                val containerColor = if (isSelected) Color(0xFF1890FF) else Color(0xFFFFF7D4)
                // Each text color pairs with the container color above, so selected and unselected
                // chips change both together.
                val textColor = if (isSelected) Color.White else Color(0xFFE6CC86)

                // The whole card takes the click and reports the index, not the text, so an empty
                // tag at index 2 still selects position 2 while showing 标签3.
                Card(
                    modifier = Modifier.clickable { onTagSelected(index) },
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = containerColor
                    )
                ) {
                    // 空标签显示默认名称
                    SmartText(
                        text = tag.ifEmpty { "标签${index + 1}" },
                        modifier = Modifier.padding(
                            horizontal = 16.dp,
                            vertical = 6.dp
                        ),
                        style = TextStyle(
                            color = textColor,
                            fontSize = 14.sp
                        )
                    )
                }
            }
        }
    }
}
