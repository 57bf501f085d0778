/*
 * Renders a popular city as a pill-shaped outlined button that reports the tapped city through
 * onClick. The caller's modifier goes straight onto the button, so sizing such as a grid cell
 * width is set from outside.
 */
package com.evdanex.roadtravel.ui.activities.city.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evdanex.roadtravel.ui.activities.city.models.CityItemData

/**
 * 热门城市按钮
 */
@Composable
fun HotCityButton(
    city: CityItemData,
    onClick: (CityItemData) -> Unit,
    modifier: Modifier = Modifier
) {
    OutlinedButton(
        onClick = { onClick(city) },
        modifier = modifier,
        shape = RoundedCornerShape(18.dp),
        border = BorderStroke(1.dp, Color(0xFF1890FF).copy(alpha = 0.5f)),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Color.White,
            contentColor = Color(0xFF333333)
        ),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
    ) {
        // Long names stay on one line and are cut with an ellipsis, so a long name never makes its
        // button taller.
        Text(text = city.name, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
