/*
 * Renders a summary card for a travel plan from a PlanDetailData value. PlanInfoCard lays out a
 * fixed-height card containing a gradient panel of three rows of icon-and-text items, with a
 * decorative image pinned to the bottom-right corner. Each item is drawn by PlanInfoItem, which
 * picks its font size from the icon size it is given. Numeric fields are formatted here: distance
 * is converted to kilometres and cost is rounded to a whole number. The preview function feeds
 * sample data through the same path.
 */
package com.evdanex.roadtravel.ui.activities.plan.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evdanex.roadtravel.R
import com.evdanex.roadtravel.ui.activities.plan.models.PlanDetailData

/**
 * The card is shifted up 16dp so it overlaps whatever sits above it, and it keeps a fixed 140dp
 * height. The gradient panel and the image are both bottom-aligned inside that box, so each grows
 * upward from the card's bottom edge.
 */
@Composable
fun PlanInfoCard(planDetails: PlanDetailData, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .offset(y = (-16).dp)
            .height(140.dp)
    ) {
        // This panel has no height of its own, so it wraps its rows. Because it is aligned to
        // BottomStart, any space left in the 140dp box stays above it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomStart)
                .clip(RoundedCornerShape(10.dp))
                .background(
                    androidx.compose.ui.graphics.Brush.horizontalGradient(
                        colors = listOf(
                            Color(0xffffff),
                            Color(0xadfffae4)
                        )
                    )
                )
                .background(
                    androidx.compose.ui.graphics.Brush.verticalGradient(
                        colors = listOf(
                            Color(0xffa5eaf9),
                            Color(0xffeef9e9)
                        )
                    )
                )
        ) {
            // The extra 40dp of end padding narrows the text area on the side where the decorative
            // image is drawn.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(15.dp)
                    .padding(end = 40.dp)
            ) {
                Column {
                    // The first row shows days, number of scenic spots and transport, using 20dp
                    // icons. PlanInfoItem maps that size to 14sp text.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        PlanInfoItem(
                            iconRes = R.drawable.plan_days,
                            size = 20.dp,
                            text = "${planDetails.days}天",
                            textColor = Color(0xff333333),
                            tint = Color(0xff4291f7)
                        )
                        PlanInfoItem(
                            iconRes = R.drawable.secnes,
                            size = 20.dp,
                            text = "${planDetails.sceneNum}个景点",
                            textColor = Color(0xff333333),
                            tint = Color(0xfff3cb49)
                        )
                        // An empty transport string falls back to a fixed default label, so the
                        // third item is never blank.
                        val transport = planDetails.transport.ifEmpty { "自驾游" }
                        
                        PlanInfoItem(
                            iconRes = R.drawable.drive,
                            size = 20.dp,
                            text = transport,
                            textColor = Color(0xff333333),
                            tint = Color(0xff72c040)
                        )
                    }
                    Spacer(modifier = Modifier.height(4.dp))

                    // The second row uses 14dp icons, which PlanInfoItem maps to 12sp text.
                    // Neither item passes a tint, so both icons use the default black.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Distance is divided by 1000.0 and shown with two decimals. For example,
                        // 3500 becomes "3.50". The CHINA locale fixes the decimal separator as a
                        // dot.
                        val distanceStr = String.format(
                            java.util.Locale.CHINA,
                            "%.2f",
                            planDetails.distance / 1000.0
                        )
                        PlanInfoItem(
                            iconRes = R.drawable.all_distance,
                            size = 14.dp,
                            text = "总行程：约" + distanceStr + "公里",
                            textColor = Color(0xff333333)
                        )
                        PlanInfoItem(
                            iconRes = R.drawable.best_tour_time,
                            size = 14.dp,
                            text = "最佳游玩：${planDetails.fitFor}",
                            textColor = Color(0xff333333)
                        )
                    }
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // "%.0f" rounds cost to a whole number, so 128.6 is displayed as 129.
                        val avgCost = String.format(java.util.Locale.CHINA, "%.0f", planDetails.cost)
                        PlanInfoItem(
                            iconRes = R.drawable.cost,
                            size = 14.dp,
                            text = "人均：¥$avgCost",
                            textColor = Color(0xff333333)
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                    }
                }
            }
        }
        Image(
            painter = painterResource(id = R.drawable.details_top_right),
            contentDescription = "装饰图片",
            modifier = Modifier
                .width(98.dp)
                .wrapContentHeight()
                .align(Alignment.BottomEnd),
            contentScale = ContentScale.Crop
        )
    }
}

/**
 * Draws one icon followed by single-line text. The size parameter controls both the icon and the
 * font. A null tint falls back to black in the same way as the default value.
 */
@Composable
private fun PlanInfoItem(
    iconRes: Int,
    size: Dp, 
    text: String,
    textColor: Color,
    tint: Color? = Color.Black,
    modifier: Modifier = Modifier
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
    ) {
        Icon(
            painter = painterResource(id = iconRes),
            contentDescription = null, 
            modifier = Modifier.size(size),
            tint = tint ?: Color.Black
        )
        Text(
            text = text,
            color = textColor,
            fontSize = when(size) {
                20.dp -> 14.sp
                14.dp -> 12.sp 
                else -> 10.sp
            },
            maxLines = 1
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun PlanInfoCardPreview() {
    // Cost and fitFor are not passed, so the preview shows whatever defaults PlanDetailData
    // declares for them. A distance of 3500 appears as 3.50 km.
    val mockPlanData = PlanDetailData(
        sceneNum = 12,
        days = 5,
        transport = "自驾游",
        subject = "上海5天浪漫之旅",
        likes = 120,
        distance = 3500
    )
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        PlanInfoCard(planDetails = mockPlanData)
    }
}
