/*
 * Draws one selectable city row with a thin divider laid over its bottom edge. The outer Box lets
 * the divider be aligned to BottomStart on top of the row without adding height. Tapping anywhere
 * in the row passes the city to onCitySelected.
 */
package com.evdanex.roadtravel.ui.activities.city.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evdanex.roadtravel.ui.activities.city.models.CityItemData

/**
 * 城市列表项：城市名 + 省份，点击即选择
 */
@Composable
fun CityListItem(
    city: CityItemData,
    onCitySelected: (CityItemData) -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier applies to this outer Box, so it frames both the row and the divider.
    Box(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onCitySelected(city) }
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = city.name,
                color = Color(0xFF333333),
                style = MaterialTheme.typography.bodyLarge
            )
            // Both checks are needed: an empty province would add a stray spacer, and a province
            // equal to the name would only repeat the name.
            if (city.province.isNotEmpty() && city.province != city.name) {
                Spacer(modifier = Modifier.width(8.dp))
                Text(text = city.province, color = Color(0xFF999999), fontSize = 12.sp)
            }
        }
        // 底部分割线，右侧为字母索引条留出空间
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 16.dp, end = 48.dp)
                .fillMaxWidth()
                .height(0.5.dp)
                .background(Color(0xFFEEEEEE))
        )
    }
}
