/*
 * Renders one itinerary card for an AI chat list as Jetpack Compose UI. It picks one of three
 * bodies: a locked card when the balance flag is set, a detailed card built from a PlanDetailData
 * when one is present, and a shimmering placeholder otherwise. The detailed card derives its
 * header figures, scene lines and tags from the plan data during composition, and it keeps no
 * state beyond remembered interaction sources. User actions leave the card only through callbacks:
 * favourite, refresh with a generated prompt, view details and recharge. Private helpers draw the
 * header stat columns and the icon-only action chips.
 */
package com.evdanex.roadtravel.ui.activities.aichat.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valentinilk.shimmer.shimmer
import com.evdanex.roadtravel.R
import com.evdanex.roadtravel.ui.activities.plan.models.PlanDetailData

/**
 * 日程卡片主组件
 *
 * @param modifier 修饰符
 * @param aiReqid 请求ID
 * @param data 行程数据。为 null 且未余额不足时显示骨架屏
 * @param insufficientBalance 是否余额不足，true 时显示余额不足占位卡片
 * @param onRefresh 刷新回调，传递重新规划的提示文本
 * @param onFavorite 收藏回调
 * @param onDetail 查看详情回调，传递 aiReqid
 * @param onRecharge 余额不足时点击充值回调
 * @param footer 可选的底部操作区
 */
@Composable
fun ItineraryItem(
    modifier: Modifier = Modifier,
    aiReqid: String,
    data: PlanDetailData?,
    insufficientBalance: Boolean = false,
    onRefresh: (String) -> Unit = {},
    onFavorite: (String, Int, Boolean) -> Unit = { _, _, _ -> },
    onDetail: (String) -> Unit = {},
    onRecharge: () -> Unit = {},
    footer: @Composable (() -> Unit)? = null
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
    ) {
        // Branch order matters. The balance flag is tested first, so a card whose data has loaded
        // still shows the locked card while insufficientBalance is true. The skeleton appears only
        // when the flag is false and data is null. Whichever branch runs, the optional footer is
        // invoked after it.
        when {
            // 余额不足：显示「余额不足」提示卡片
            insufficientBalance -> {
                // Only onClick is passed, so the locked card uses its default modifier and
                // recharge is its only action.
                InsufficientBalanceCard(
                    onClick = onRecharge
                )
            }
            // In this branch data is smart-cast to non-null, so its fields are read below without
            // safe calls.
            data != null -> {
                // ========== Header 区域（渐变背景） ==========
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(64.dp)
                        .background(
                            brush = Brush.verticalGradient(
                                listOf(
                                    Color(0xFFA5EAF9),
                                    Color(0xFFEEF9E9)
                                )
                            ),
                            shape = RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp)
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // Header 叠加层：透明→浅色的横向渐变
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            .clip(RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp))
                            .background(
                                brush = Brush.horizontalGradient(
                                    listOf(
                                        Color.White.copy(alpha = 0f),
                                        Color(0xFFFFFAE4)
                                    )
                                )
                            )
                    )

                    // The route row gets weight(1f), so it takes whatever width the three stat
                    // columns leave, and the stats stay pinned to the right edge. Place names are
                    // confined to that leftover width.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // 左侧：出发地 >> 目的地
                        Row(
                            modifier = Modifier.weight(1f),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The location and arrow images are decorative; a null
                            // contentDescription leaves them out of accessibility output.
                            Image(
                                painter = painterResource(R.drawable.plan_item_location),
                                contentDescription = null,
                                modifier = Modifier.size(20.dp)
                            )
                            // Fixed 5dp gap between the pin icon and the origin name; the arrow
                            // image below gets 8dp on each side.
                            Spacer(modifier = Modifier.size(5.dp))
                            Text(
                                text = data.from,
                                color = Color(0xFF111111),
                                fontSize = 17.sp,
                                fontWeight = FontWeight.SemiBold
                            )

                            Spacer(modifier = Modifier.size(8.dp))
                            Image(
                                painter = painterResource(R.drawable.from_to),
                                contentDescription = null,
                                modifier = Modifier.size(width = 34.dp, height = 20.dp)
                            )
                            Spacer(modifier = Modifier.size(8.dp))
                            Text(
                                text = data.to,
                                color = Color(0xFF111111),
                                fontSize = 17.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                        // 右侧统计三列
                        val days = data.days?.takeIf { it > 0 }?.let { "${it}天" }.orEmpty()
                        // Counts zones across all sections, not the sections themselves. Sections
                        // holding 2 and 3 zones give "5". A total of 0 becomes an empty label
                        // rather than "0".
                        val spots = data.sections.sumOf { it.zones.size }.let { count ->
                            if (count > 0) count.toString() else ""
                        }
                        // take(2) keeps at most the first two characters of the transport text. A
                        // four-character value shows only its first two, and a shorter one is
                        // shown whole.
                        val car = data.transport.take(2)
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // An empty text still renders its column with the icon and a blank
                            // label. For example, days = 3 gives "3天", while null or 0 gives ""
                            // because takeIf rejects non-positive counts.
                            StatColumn(text = days, iconRes = R.drawable.mini_clander)
                            StatColumn(text = spots, iconRes = R.drawable.mini_scenes)
                            StatColumn(text = car, iconRes = R.drawable.mini_drive)
                        }
                    }
                }


                // ========== 板块列表 ==========
                val sections = data.sections
                // The whole body, including the favourite, refresh and detail actions, is emitted
                // only when sections is non-empty. A plan with no sections renders just the header
                // and any footer.
                if (sections.isNotEmpty()) {

                    // offset(y = -6dp) pulls the white body up over the header's lower edge.
                    // Offset moves drawing only, so the space this Box takes in the Column is
                    // unchanged. background comes before clip, so the rounded white fill is drawn
                    // first, and the clip then trims the children, including the tinted strip, to
                    // the same 10dp corners.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .offset(y = (-6).dp)
                            .background(
                                color = Color.White,
                                shape = RoundedCornerShape(
                                    10.dp
                                )
                            )
                            .clip(
                                RoundedCornerShape(10.dp)
                            )
                    ) {
                        // Box stacks its children, so this 32dp translucent strip sits behind the
                        // top of the bordered Column that follows. It tints the first lines of
                        // text rather than adding height.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(32.dp)
                                .background(
                                    brush = Brush.verticalGradient(
                                        listOf(
                                            Color(0xFF99C7FF).copy(alpha = 0.2f),
                                            Color(0xFFF3F7FF).copy(alpha = 0.2f)
                                        )
                                    ),
                                    shape = RoundedCornerShape(
                                        topStart = 10.dp,
                                        topEnd = 10.dp
                                    )
                                )
                        )

                        // The border is applied before the padding, so the 1dp line hugs the outer
                        // edge and the section content starts 16dp inside it.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .border(
                                    width = 1.dp,
                                    color = Color(0xFFEBF7E9),
                                    shape = RoundedCornerShape(10.dp)
                                )
                                .padding(16.dp)
                        ) {
                            // Each section emits its name, then an optional scene line and an
                            // optional tag row. The index is used only to decide the spacing after
                            // the section.
                            sections.forEachIndexed { index, section ->
                                Text(
                                    text = section.sectionName,
                                    color = Color(0xFF333333),
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                                // 场景列表（timeline 中 type=scene 的非空 title）
                                val sceneTitles = section.timeline
                                    .filter { it.type == "scene" }
                                    .map { it.title }
                                    .filter { it.isNotBlank() }
                                // For example, timeline titles "A", " " and "B" from scene entries
                                // yield the line "A • B". If no title survives the filters,
                                // neither the spacer nor the line is drawn.
                                if (sceneTitles.isNotEmpty()) {
                                    Spacer(modifier = Modifier.size(10.dp))
                                    Text(
                                        text = sceneTitles.joinToString(" • "),
                                        color = Color(0xFF333333),
                                        fontSize = 14.sp
                                    )
                                }
                                // 标签（tags）
                                val allTags = section.timeline
                                    .mapNotNull { it.tags?.firstOrNull() }
                                    .distinct()
                                    .take(4)

                                // Only the first tag of each timeline entry is used. Entries whose
                                // tags are null or empty contribute nothing, because firstOrNull
                                // yields null and mapNotNull drops it. After distinct and take(4),
                                // each section shows zero to four chips.
                                if (allTags.isNotEmpty()) {
                                    // 标签背景颜色列表
                                    val tagBackgroundColors = listOf(
                                        Color(0xFFC0FAFF), // 淡青色
                                        Color(0xFFFFF2C1), // 淡黄色
                                        Color(0xFFF5DFFF), // 淡紫色
                                        Color(0xFFE8FFDF)  // 淡绿色
                                    )

                                    // 标签文字颜色列表
                                    val tagTextColors = listOf(
                                        Color(0xFF1890FF), // 蓝色
                                        Color(0xFF694209), // 棕色
                                        Color(0xFF690969), // 紫色
                                        Color(0xFF466909)  // 绿色
                                    )

                                    Spacer(modifier = Modifier.size(5.dp))
                                    // FlowRow wraps chips onto new lines when they exceed the
                                    // width, keeping 8dp between chips and 6dp between lines.
                                    FlowRow(
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        verticalArrangement = Arrangement.spacedBy(6.dp)
                                    ) {
                                        allTags.forEachIndexed { tagIndex, tagText ->
                                            // 标签文字最多显示 4 个字，多的显示省略号
                                            val displayText = if (tagText.length > 4) {
                                                // For example, a six-character tag shows its first
                                                // four characters followed by "...", while a tag of
                                                // exactly four characters is shown whole. Length
                                                // counts UTF-16 units.
                                                tagText.take(4) + "..."
                                            } else {
                                                tagText
                                            }
                                            // 按顺序取颜色，超出范围时使用列表中最后一个颜色
                                            val bgColor =
                                                tagBackgroundColors.getOrElse(tagIndex) { tagBackgroundColors.last() }
                                            // allTags is capped at four and both palettes have
                                            // four entries, so tagIndex is always 0 to 3 here and
                                            // the last-colour fallback is not reached. The third
                                            // chip, at index 2, pairs the third background with
                                            // the third text colour.
                                            val textColor =
                                                tagTextColors.getOrElse(tagIndex) { tagTextColors.last() }
                                            Box(
                                                modifier = Modifier
                                                    .background(
                                                        color = bgColor,
                                                        shape = RoundedCornerShape(4.dp)
                                                    )
                                                    .padding(horizontal = 6.dp, vertical = 2.dp)
                                            ) {
                                                // lineHeight equal to the 10sp font size keeps each
                                                // chip only slightly taller than its padding.
                                                Text(
                                                    text = displayText,
                                                    color = textColor,
                                                    fontSize = 10.sp,
                                                    lineHeight = 10.sp
                                                )
                                            }
                                        }
                                    }
                                }
                                // Spacing goes only between sections, never after the last, so
                                // three sections get two 10dp gaps.
                                if (index < sections.lastIndex) {
                                    Spacer(modifier = Modifier.height(10.dp))
                                }
                            }
                            // Fixed 20dp gap between the last section and the action row.
                            Spacer(modifier = Modifier.height(20.dp))
                            // ========== 底部操作区 ==========
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // 左侧操作按钮 (刷新、收藏等)
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    // The favourite callback receives the request id, the plan id
                                    // and isOwn as read at composition. The chip's heart shows
                                    // that same flag, so the icon changes only when the caller
                                    // supplies new data.
                                    ActionChip(
                                        data = data,
                                        label = "收藏",
                                        onClick = { onFavorite(aiReqid, data.planId, data.isOwn) })
                                    // Refresh sends a regeneration prompt built from the plan's
                                    // origin, destination, days and transport. Accommodation and
                                    // strength fall back to an empty string when promptOptions or
                                    // either field is null.
                                    ActionChip(
                                        data = data,
                                        label = "刷新",
                                        onClick = { onRefresh("请再帮我重新规划行程，选项如下：\n出发地：${data.from}，\n目的地：${data.to}，\n预期天数：${data.days}，\n交通方式：${data.transport}，\n住宿方式：${data.promptOptions?.accommodation ?: ""}，\n节奏强度：${data.promptOptions?.strength ?: ""}") })
                                }
                                // The weighted spacer absorbs the remaining width, so the detail
                                // link sits at the right end of the row.
                                Spacer(modifier = Modifier.weight(1f))
                                // 右侧查看详情按钮
                                val viewDetailInteraction = remember { MutableInteractionSource() }
                                // A remembered interaction source with indication = null makes the
                                // link clickable without a ripple. A tap passes aiReqid, not the
                                // plan id, to onDetail.
                                Row(
                                    modifier = Modifier.clickable(
                                        interactionSource = viewDetailInteraction,
                                        indication = null
                                    ) { onDetail(aiReqid) },
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        text = "查看详情",
                                        color = Color(0xFF333333),
                                        fontSize = 16.sp
                                    )
                                    Icon(
                                        imageVector = Icons.Filled.ChevronRight,
                                        contentDescription = "查看详情",
                                        modifier = Modifier.size(20.dp),
                                        tint = Color(0xFF1890FF)
                                    )
                                }
                            }
                        }
                    }
                }
            }
            else -> {
                // 加载中：显示骨架屏
                ItinerarySkeletonScreen()
            }
        }

        // ========== 底部操作区（可选，由调用方传入） ==========
        footer?.invoke()
    }
}

/**
 * Draws a single icon button whose icon is chosen by matching label against two fixed strings. The
 * label itself is never displayed, and the data is read only for the favourite state.
 */
@Composable
private fun ActionChip(
    data: PlanDetailData?,
    label: String,
    onClick: () -> Unit
) {
    // remember keeps the same interaction source across recompositions; with indication = null the
    // chip shows no ripple.
    val interactionSource = remember { MutableInteractionSource() }

    // clickable precedes padding, so the 5dp and 6dp padding around the 20dp icon is part of the
    // touch area.
    Box(
        modifier = Modifier
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 5.dp, vertical = 6.dp)
    ) {
        // A null data counts as not favourited, which shows the grey outline heart. isOwn = true
        // shows the filled red heart.
        val isFavorite = data?.isOwn ?: false

        when (label) {
            "收藏" -> {
                Icon(
                    imageVector = if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    contentDescription = "收藏状态",
                    modifier = Modifier.size(20.dp),
                    tint = if (isFavorite) Color.Red else Color.Gray
                )
            }

            "刷新" -> {
                Icon(
                    imageVector = Icons.Filled.Refresh,
                    contentDescription = "刷新",
                    modifier = Modifier.size(20.dp),
                    tint = Color(0xFF1890FF)
                )
            }

            else -> {
                // The when has a catch-all branch, so any label other than the two above,
                // including a mistyped one, gets this delete icon.
                Icon(
                    imageVector = Icons.Outlined.Delete,
                    contentDescription = "删除",
                    modifier = Modifier.size(20.dp),
                    tint = Color(0xFF1890FF)
                )
            }

        }
    }
}

@Composable
private fun StatColumn(text: String, iconRes: Int) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = text,
            color = Color(0xFF111111),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 12.sp,
            maxLines = 1
        )
        Spacer(Modifier.size(8.dp))
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }
}

/**
 * 骨架屏组件
 * 模拟真实卡片的布局结构，使用 Shimmer 加载动画效果
 */
@Composable
fun ItinerarySkeletonScreen(
    modifier: Modifier = Modifier
) {
    // Mirrors the card's layout with fixed grey blocks. It takes no data, and ItineraryItem shows
    // it while data is null. Every block puts shimmer() before background, so the grey fill drawn
    // after it is what animates.
    Column(
        modifier = modifier
            .fillMaxWidth()
    ) {
        // ========== Header 区域骨架屏 ==========
        // 渐变背景，顶部圆角 10dp
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .background(
                    brush = Brush.verticalGradient(
                        listOf(
                            Color(0xFFA5EAF9),
                            Color(0xFFEEF9E9)
                        )
                    ),
                    shape = RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp)
                )
                .background(
                    brush = Brush.horizontalGradient(
                        listOf(
                            Color(0x00FFFFFF),
                            Color(0xADFFFAE4)
                        )
                    ),
                    shape = RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp)
                )
                .padding(16.dp)

        ) {
            // The header Box stacks two backgrounds with the same shape, a vertical gradient and
            // then a horizontal one painted over it. It also pads 16dp on every side, so this Row
            // fills a 32dp-tall strip (64 - 2×16) of the 64dp header.
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 左侧：出发地 >> 目的地骨架
                Box(
                    modifier = Modifier
                        .width(120.dp)
                        .height(20.dp)
                        .shimmer()
                        .background(
                            color = Color(0xFFE0E0E0),
                            shape = RoundedCornerShape(4.dp)
                        )
                )


                // 右侧：统计三列骨架
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Three placeholder stats, each a 16dp circle above a 20×12dp bar with 4dp
                    // between them, one for each StatColumn in the real header.
                    repeat(3) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(16.dp)
                                    .shimmer()
                                    .background(
                                        color = Color(0xFFE0E0E0),
                                        shape = CircleShape
                                    ),
                            )
                            Box(
                                modifier = Modifier
                                    .width(20.dp)
                                    .height(12.dp)
                                    .shimmer()
                                    .background(
                                        color = Color(0xFFE0E0E0),
                                        shape = RoundedCornerShape(2.dp)
                                    )
                            )
                        }
                    }
                }
            }
        }

        // ========== 板块列表骨架屏 ==========
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = Color.White,
                    shape = RoundedCornerShape(bottomEnd = 10.dp, bottomStart = 10.dp)
                )
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // 模拟3个板块
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(
                        width = 1.dp,
                        color = Color(0xFFEBF7E9),
                        shape = RoundedCornerShape(10.dp)
                    )
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Three fake sections vary by index. Title widths are 60, 65 and 70dp, and text
                // lines fill 0.9, 0.8 and 0.85 of the width.
                repeat(3) { index ->

                    // 场景列表骨架
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Box(
                            modifier = Modifier
                                .width(if (index == 0) 60.dp else if (index == 1) 65.dp else 70.dp)
                                .height(16.dp)
                                .shimmer()
                                .background(
                                    color = Color(0xFFE0E0E0),
                                    shape = RoundedCornerShape(4.dp)
                                )
                        )
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(if (index == 0) 0.9f else if (index == 1) 0.8f else 0.85f)
                                .height(14.dp)
                                .shimmer()
                                .background(
                                    color = Color(0xFFE0E0E0),
                                    shape = RoundedCornerShape(4.dp)
                                )
                        )

                        // 标签骨架
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Tag counts are 3, 2 and 4 for indices 0, 1 and 2.
                            val tagCount = if (index == 0) 3 else if (index == 1) 2 else 4
                            // Tag widths grow 5dp per position, so the four tags of the last
                            // section measure 35, 40, 45 and 50dp.
                            repeat(tagCount) { tagIndex ->
                                Box(
                                    modifier = Modifier
                                        .width((35 + tagIndex * 5).dp)
                                        .height(20.dp)
                                        .shimmer()
                                        .background(
                                            color = Color(0xFFE0E0E0),
                                            shape = RoundedCornerShape(4.dp)
                                        )
                                )
                            }
                        }
                    }

                    // The enclosing Column spaces its children 10dp apart, and this Spacer is
                    // itself a child. The gap between two fake sections is therefore 10 + 10 + 10
                    // = 30dp. The last section gets no spacer.
                    if (index < 2) {
                        Spacer(modifier = Modifier.height(10.dp))
                    }
                }
            }

            // ========== 底部操作区骨架屏 ==========
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically

            ) {
                // 左侧：操作按钮骨架（收藏、刷新等）
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Two 60×32dp pills stand in for the favourite and refresh chips. The 16dp
                    // corner radius is half the height, which gives fully round ends.
                    repeat(2) {
                        Box(
                            modifier = Modifier
                                .width(60.dp)
                                .height(32.dp)
                                .shimmer()
                                .background(
                                    color = Color(0xFFE0E0E0),
                                    shape = RoundedCornerShape(16.dp)
                                )
                        )
                    }
                }

                // 右侧：查看详情骨架
                Box(
                    modifier = Modifier
                        .width(80.dp)
                        .height(20.dp)
                        .shimmer()
                        .background(
                            color = Color(0xFFE0E0E0),
                            shape = RoundedCornerShape(4.dp)
                        )
                )
            }
        }
    }
}

/** 余额不足提示卡片，展示 plan_card_lock 图片 */
@Composable
fun InsufficientBalanceCard(
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {}
) {
    // The whole card, header included, is one clickable area without a ripple. It forwards taps to
    // onClick, which ItineraryItem wires to onRecharge.
    val viewDetailInteraction = remember { MutableInteractionSource() }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clickable(interactionSource = viewDetailInteraction, indication = null, onClick = onClick)
    ) {
        // The header repeats the skeleton's stacked gradients. Only horizontal padding is applied
        // here, and CenterStart places the title at the left while keeping it vertically centred
        // in the 64dp height.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .background(
                    brush = Brush.verticalGradient(
                        listOf(
                            Color(0xFFA5EAF9),
                            Color(0xFFEEF9E9)
                        )
                    ),
                    shape = RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp)
                )
                .background(
                    brush = Brush.horizontalGradient(
                        listOf(
                            Color(0x00FFFFFF),
                            Color(0xADFFFAE4)
                        )
                    ),
                    shape = RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp)
                )
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            Text(
                text = "行程详情",
                color = Color(0xFF333333),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        // The body is a fixed 318dp image scaled with Crop to fill the width, so its edges are cut
        // rather than letterboxed when the aspect ratio differs. The clip gives it the same 10dp
        // corners as the white background behind it.
        Box(
            modifier = Modifier.fillMaxWidth().background(Color.White, shape = RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center
        ) {
            // 整张卡片图，带圆角裁切
            Image(
                painter = painterResource(R.drawable.plan_card_lock),
                contentDescription = "余额不足",
                modifier = Modifier
                    .fillMaxWidth()
                    .height(318.dp)
                    .clip(RoundedCornerShape(10.dp)),
                contentScale = ContentScale.Crop
            )
        }
    }
}
