/*
 * Provides the card rows of the city picker: a current-city card, a locating card with a spinner,
 * a located-city card and a retry card. All four share one private shell that draws a white,
 * rounded, blue-bordered row and attaches a click handler only when one is given. A second helper
 * lays out an icon, a title and an optional grey subtitle inside that shell. The selecting cards
 * hand their own CityItemData back through their callback.
 */
package com.evdanex.roadtravel.ui.activities.city.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evdanex.roadtravel.ui.activities.city.models.CityItemData

/**
 * Shared accent colour, used for the borders at 30% alpha and for icons, the spinner and the retry
 * label.
 */
private val CityBlue = Color(0xFF1890FF)

/**
 * 卡片外壳：白底圆角、浅蓝描边，onClick 为空时不可点击
 */
@Composable
private fun CityCardRow(
    onClick: (() -> Unit)?,
    content: @Composable RowScope.() -> Unit
) {
    val shape = RoundedCornerShape(8.dp)
    // clickable sits after background and border but before padding, so the whole padded card is
    // the touch target, not just its content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, shape)
            .border(1.dp, CityBlue.copy(alpha = 0.3f), shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        content()
    }
}

@Composable
private fun CityCardText(icon: ImageVector, text: String, subText: String = "", tint: Color = CityBlue) {
    Icon(imageVector = icon, contentDescription = null, tint = tint, modifier = Modifier.size(20.dp))
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = text, color = Color(0xFF333333), fontSize = 15.sp, fontWeight = FontWeight.Medium)
    if (subText.isNotEmpty()) {
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = subText, color = Color(0xFF999999), fontSize = 12.sp)
    }
}

/**
 * 当前已选择的城市
 */
@Composable
fun CurrentCityCard(city: CityItemData, onClick: (CityItemData) -> Unit) {
    CityCardRow(onClick = { onClick(city) }) {
        // The province is shown only when it differs from the city name; for a city whose province
        // field equals its name, the subtitle is empty and therefore hidden.
        CityCardText(Icons.Filled.CheckCircle, city.name, city.province.takeIf { it != city.name } ?: "")
    }
}

/**
 * 定位中
 */
@Composable
fun LocatingCard() {
    // A null onClick leaves the row without any click modifier while locating is in progress.
    CityCardRow(onClick = null) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = CityBlue, strokeWidth = 2.dp)
        Spacer(modifier = Modifier.width(10.dp))
        Text(text = "正在定位...", color = Color(0xFF666666), fontSize = 14.sp)
    }
}

/**
 * 定位得到的城市，点击选择
 */
@Composable
fun LocationCityCard(city: CityItemData, onClick: (CityItemData) -> Unit) {
    CityCardRow(onClick = { onClick(city) }) {
        CityCardText(Icons.Filled.LocationOn, city.name, "当前定位")
    }
}

/**
 * 定位失败或未授权，点击重新定位
 */
@Composable
fun RetryLocationCard(onRetry: () -> Unit) {
    CityCardRow(onClick = onRetry) {
        CityCardText(Icons.Filled.LocationOn, "定位失败", tint = Color(0xFF999999))
        // The weighted spacer takes all the free width, which pushes the refresh icon and its
        // label to the end of the row.
        Spacer(modifier = Modifier.weight(1f))
        Icon(imageVector = Icons.Filled.Refresh, contentDescription = "重新定位", tint = CityBlue, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(4.dp))
        Text(text = "重新定位", color = CityBlue, fontSize = 14.sp)
    }
}
