/*
 * Renders the trip detail screen from the view model's uiState: a top map or banner area, then the
 * plan content, a loading spinner or an error line. The content is one LazyColumn with a fixed
 * item order: info block, sticky day tabs, one item per day, then a bottom spacer. FIRST_DAY_INDEX
 * links tab positions to list indices in both directions. Scrolling derives the selected tab from
 * the visible day items, and tapping a tab scrolls to index FIRST_DAY_INDEX plus the day. Mode
 * toggle, back, share and favorite go straight to the view model as callbacks, and the composables
 * here hold no state beyond scroll position.
 */
package com.evdanex.roadtravel.ui.activities.plan.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evdanex.roadtravel.R
import com.evdanex.roadtravel.basiclibrary.image.components.NetworkImage
import com.evdanex.roadtravel.ui.activities.plan.PlanDetailsViewModel
import com.evdanex.roadtravel.ui.activities.plan.components.PlanInfoCard
import com.evdanex.roadtravel.ui.activities.plan.components.TopContainer
import com.evdanex.roadtravel.ui.activities.plan.extensions.getBanners
import com.evdanex.roadtravel.ui.activities.plan.extensions.getMapLatitude
import com.evdanex.roadtravel.ui.activities.plan.extensions.getMapLongitude
import com.evdanex.roadtravel.ui.activities.plan.models.PlanDetailData
import com.evdanex.roadtravel.ui.activities.plan.models.Section
import com.evdanex.roadtravel.ui.activities.plan.models.Timeline
import kotlinx.coroutines.launch

// 列表结构：0 标题与信息卡，1 日期 Tab（吸顶），2.. 每天一项，最后是底部留白
private const val FIRST_DAY_INDEX = 2
/**
 * Used both as the tab row height and, in pixels, as the threshold for which day counts as sitting
 * under the pinned tabs, so the two always agree.
 */
private val DayTabsHeight = 44.dp
/**
 * Accent color shared by the spinner, tabs, day badge and timeline dots.
 */
private val PlanBlue = Color(0xFF1890FF)

/**
 * 行程详情页面：顶部地图/轮播切换、信息卡、按天吸顶 Tab（点击滚动到当天）、每天的行程时间线
 */
@Composable
fun PlanDetailsScreen(viewModel: PlanDetailsViewModel) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so state
    // only drives recomposition while the screen is visible.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val planDetails = uiState.planDetails

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F7FA))
    ) {
        // Before details arrive, banners and routes are empty and the map is centered on fixed
        // fallback coordinates; the getBanners and map coordinate extensions are only consulted
        // once planDetails is non-null.
        TopContainer(
            displayMode = uiState.topDisplayMode,
            banners = planDetails?.getBanners() ?: emptyList(),
            latitude = planDetails?.getMapLatitude() ?: 31.2304,
            longitude = planDetails?.getMapLongitude() ?: 121.4737,
            routes = uiState.planPolyline?.routes ?: emptyList(),
            onModeToggle = { viewModel.toggleTopDisplayMode() },
            onBackClick = { viewModel.onBackPressed() }
        )

        // weight(1f) gives this box all the height left under the top container, and Center
        // alignment is what centers the spinner and the error text.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.Center
        ) {
            // Branch order matters: loaded details win over isLoading, so a reload that keeps old
            // details shows the old content instead of a spinner. With no details and no loading,
            // the error text is shown, or a fixed placeholder when error is null.
            when {
                planDetails != null -> PlanDetailsContent(
                    planDetails = planDetails,
                    onShareClick = { viewModel.onShareClicked() },
                    onFavoriteClick = { viewModel.onFavoriteClicked() }
                )

                uiState.isLoading -> CircularProgressIndicator(color = PlanBlue)

                else -> Text(
                    text = uiState.error ?: "暂无行程详情",
                    color = Color(0xFF999999),
                    fontSize = 14.sp,
                    modifier = Modifier.padding(24.dp)
                )
            }
        }
    }
}

/**
 * Lays out the scrollable plan list above a fixed action bar. selectedDay is derived from the list
 * layout, so the tabs follow scrolling with no extra state, while a tab tap launches a scroll in
 * the remembered coroutine scope.
 */
@Composable
private fun PlanDetailsContent(
    planDetails: PlanDetailData,
    onShareClick: () -> Unit,
    onFavoriteClick: () -> Unit
) {
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    val sections = planDetails.sections
    // Tab height in whole pixels for the current density, because item offsets are in pixels; for
    // example, 44dp at density 3.0 gives 132.
    val stickyTabHeightPx = with(LocalDensity.current) { DayTabsHeight.roundToPx() }
    // 当前 Tab 跟随滚动位置：取顶端已到达吸顶 Tab 下沿的最后一天
    val selectedDay by remember(sections.size, stickyTabHeightPx) {
        // The remember keys rebuild this derivation when the day count or density changes, since
        // both are captured here. It re-reads layoutInfo on every scroll frame but only recomposes
        // when the resulting day changes. The +1 gives a pixel of slack. Example: 3 days,
        // threshold 132, day items at index 2 offset -300, index 3 offset 100 and index 4 offset
        // 500. Indices 2 and 3 pass, the last is 3, so the selected day is 1. If no day is at or
        // above the threshold, index 2 gives day 0. The upper bound is at least 0, so an empty
        // list also yields 0.
        derivedStateOf {
            val dayItem = listState.layoutInfo.visibleItemsInfo
                .lastOrNull { it.index >= FIRST_DAY_INDEX && it.index < FIRST_DAY_INDEX + sections.size && it.offset <= stickyTabHeightPx + 1 }
            ((dayItem?.index ?: FIRST_DAY_INDEX) - FIRST_DAY_INDEX).coerceIn(0, (sections.size - 1).coerceAtLeast(0))
        }
    }

    // The LazyColumn takes weight(1f) so the action bar below keeps its own height and stays
    // pinned at the bottom.
    Column(modifier = Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            state = listState
        ) {
            // The item order in this LazyColumn must match FIRST_DAY_INDEX, so inserting an item
            // before the days means updating that constant.
            item(key = "info") {
                Column(modifier = Modifier.padding(horizontal = 12.dp)) {
                    PlanInfoCard(planDetails = planDetails)
                    // When subject is empty, the title falls back to the route: from A and to B
                    // gives "A - B".
                    Text(
                        text = planDetails.subject.ifEmpty { "${planDetails.from} - ${planDetails.to}" },
                        color = Color(0xFF333333),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Subtitle and notice are emitted together with their spacers only when
                    // non-empty, so no blank gaps appear.
                    if (planDetails.subtitle.isNotEmpty()) {
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(text = planDetails.subtitle, color = Color(0xFF666666), fontSize = 13.sp)
                    }
                    if (planDetails.notice.isNotEmpty()) {
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = planDetails.notice,
                            color = Color(0xFFFA8C16),
                            fontSize = 12.sp,
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(Color(0xFFFFF7E6), RoundedCornerShape(6.dp))
                                .padding(8.dp)
                        )
                    }
                    Spacer(modifier = Modifier.height(12.dp))
                }
            }

            // stickyHeader pins the tab row to the top of the viewport once it is scrolled past;
            // the selectedDay threshold assumes it is this pinned row of DayTabsHeight.
            stickyHeader(key = "day_tabs") {
                DayTabs(
                    sections = sections,
                    selectedDay = selectedDay,
                    onDayClick = { day ->
                        coroutineScope.launch {
                            // The target index is FIRST_DAY_INDEX + day, so tab 2 targets list
                            // index 4. The StickyTabScroll result is invoked at once inside the
                            // launched coroutine, given whether any days exist and the tab height
                            // in pixels.
                            StickyTabScroll(sections.isNotEmpty(), listState, FIRST_DAY_INDEX + day, stickyTabHeightPx)()
                        }
                    }
                )
            }

            // Keys are positional (day_0, day_1, ...), so a day keeps its key only as long as the
            // section order is unchanged.
            itemsIndexed(sections, key = { index, _ -> "day_$index" }) { index, section ->
                DaySection(dayIndex = index, section = section)
            }

            // The trailing spacer keeps the last day from sitting flush against the action bar.
            item { Spacer(modifier = Modifier.height(24.dp)) }
        }

        // The favorite icon and label follow planDetails.isLike, so they change only when new
        // details arrive.
        PlanActionBar(isLiked = planDetails.isLike, onShareClick = onShareClick, onFavoriteClick = onFavoriteClick)
    }
}

/**
 * Draws one tab per day, labeled by 1-based day number. With no days it returns before drawing
 * anything, leaving the sticky header empty. Otherwise selectedDay must be in 0 until
 * sections.size, which the caller's coerceIn guarantees.
 */
@Composable
private fun DayTabs(
    sections: List<Section>,
    selectedDay: Int,
    onDayClick: (Int) -> Unit
) {
    if (sections.isEmpty()) return
    // matchContentSize sizes the indicator to the tab text rather than the whole tab, and the
    // empty divider lambda removes the line under the row.
    PrimaryScrollableTabRow(
        selectedTabIndex = selectedDay,
        modifier = Modifier
            .fillMaxWidth()
            .height(DayTabsHeight),
        containerColor = Color.White,
        contentColor = PlanBlue,
        edgePadding = 12.dp,
        indicator = {
            TabRowDefaults.PrimaryIndicator(
                modifier = Modifier.tabIndicatorOffset(selectedDay, matchContentSize = true),
                color = PlanBlue
            )
        },
        divider = {}
    ) {
        // Only positions are used: labels come from the index (index 0 shows day 1), not from
        // section data.
        sections.forEachIndexed { index, _ ->
            Tab(
                selected = index == selectedDay,
                onClick = { onDayClick(index) },
                selectedContentColor = PlanBlue,
                unselectedContentColor = Color(0xFF666666),
                text = {
                    Text(
                        text = "第${index + 1}天",
                        fontSize = 14.sp,
                        fontWeight = if (index == selectedDay) FontWeight.Bold else FontWeight.Normal
                    )
                }
            )
        }
    }
}

/**
 * Padding before the background makes the outer 12dp a gap between day cards, while the 14dp
 * padding after it sits inside the white rounded area.
 */
@Composable
private fun DaySection(dayIndex: Int, section: Section) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, end = 12.dp, top = 12.dp)
            .background(Color.White, RoundedCornerShape(10.dp))
            .padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "D${dayIndex + 1}",
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .background(PlanBlue, RoundedCornerShape(4.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp)
            )
            Spacer(modifier = Modifier.width(8.dp))
            // An empty sectionName falls back to the day's zone names joined with " - ", so zones
            // X and Y give "X - Y"; with no zones the title is empty.
            Text(
                text = section.sectionName.ifEmpty { section.zones.joinToString(" - ") { it.name } },
                color = Color(0xFF333333),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
        if (section.subject.isNotEmpty()) {
            Spacer(modifier = Modifier.height(6.dp))
            Text(text = section.subject, color = Color(0xFF666666), fontSize = 13.sp)
        }
        // Each timeline entry is preceded by a 12dp spacer, which also separates the first entry
        // from the header.
        section.timeline.forEach { timeline ->
            Spacer(modifier = Modifier.height(12.dp))
            TimelineItem(timeline)
        }
    }
}

/**
 * Renders one stop as a dot plus a column of lines; every line except the title is omitted when
 * its data is empty or absent.
 */
@Composable
private fun TimelineItem(timeline: Timeline) {
    Row(modifier = Modifier.fillMaxWidth()) {
        // An 8dp box with 4dp corners is a circle, and the 5dp top padding lines it up with the
        // first text row.
        Box(
            modifier = Modifier
                .padding(top = 5.dp)
                .size(8.dp)
                .background(PlanBlue, RoundedCornerShape(4.dp))
        )
        Spacer(modifier = Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (timeline.time.isNotEmpty()) {
                    Text(text = timeline.time, color = PlanBlue, fontSize = 12.sp)
                    Spacer(modifier = Modifier.width(6.dp))
                }
                Text(text = timeline.title, color = Color(0xFF333333), fontSize = 14.sp, fontWeight = FontWeight.Medium)
            }
            // tags and cate are nullable lists merged into one line, so tags [a, b] with cate null
            // give "a · b".
            val tags = timeline.tags.orEmpty() + timeline.cate.orEmpty()
            if (tags.isNotEmpty()) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(text = tags.joinToString(" · "), color = Color(0xFF999999), fontSize = 11.sp)
            }
            // Suggested duration appears only when scene and costTime exist and standard is above
            // zero.
            timeline.scene?.costTime?.let { costTime ->
                if (costTime.standard > 0) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(text = "建议游玩 ${costTime.standard} 小时", color = Color(0xFF999999), fontSize = 11.sp)
                }
            }
            timeline.transport?.let { transport ->
                Spacer(modifier = Modifier.height(4.dp))
                Text(text = "${transport.from.station} → ${transport.to.station}", color = Color(0xFF999999), fontSize = 11.sp)
            }
            if (timeline.desc.isNotEmpty()) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(text = timeline.desc, color = Color(0xFF666666), fontSize = 13.sp, lineHeight = 19.sp)
            }
            // Only the first picture is shown, cropped to a 140dp band; with no pictures nothing
            // is added.
            timeline.pics.firstOrNull()?.let { pic ->
                Spacer(modifier = Modifier.height(8.dp))
                NetworkImage(
                    url = pic,
                    contentDescription = timeline.title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(140.dp)
                        .clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop
                )
            }
        }
    }
}

/**
 * 底部操作栏：分享、收藏
 */
@Composable
private fun PlanActionBar(isLiked: Boolean, onShareClick: () -> Unit, onFavoriteClick: () -> Unit) {
    // Background comes before navigationBarsPadding so the white fill extends under the navigation
    // bar. The 52dp height applies inside the inset, so the total is 52dp plus the bar.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .navigationBarsPadding()
            .height(52.dp)
            .padding(horizontal = 24.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // clickable comes before padding, so the touch target includes the 8dp padding around the
        // icon and label.
        Row(
            modifier = Modifier.clickable(onClick = onShareClick).padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(imageVector = Icons.Filled.Share, contentDescription = null, tint = Color(0xFF666666), modifier = Modifier.size(20.dp))
            Spacer(modifier = Modifier.width(6.dp))
            Text(text = "分享", color = Color(0xFF333333), fontSize = 14.sp)
        }
        Row(
            modifier = Modifier.clickable(onClick = onFavoriteClick).padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon and the label both switch on isLiked, so they always agree.
            Image(
                painter = painterResource(if (isLiked) R.drawable.ic_liked else R.drawable.ic_unliked),
                contentDescription = null,
                modifier = Modifier.size(20.dp)
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(text = if (isLiked) "已收藏" else "收藏", color = Color(0xFF333333), fontSize = 14.sp)
        }
    }
}
