/*
 * Supplies home screen building blocks: hot tags, banner carousel, plan list cards and prompt
 * suggestions, each with a skeleton variant. Hot tags and the carousel are thin wrappers over
 * Smart* composables, and their skeletons call the same composable with loading = true, so live
 * and placeholder layouts share one implementation. PlanListCard and PromptsList build their rows
 * here and pass each tap back through callbacks with the tapped item. Nothing in the file holds
 * state.
 */
package com.evdanex.roadtravel.ui.fragments.home.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evdanex.roadtravel.R
import com.evdanex.roadtravel.ui.components.skeleton.AutoSkeletonScreen
import com.evdanex.roadtravel.ui.components.skeleton.SkeletonConfig
import com.evdanex.roadtravel.ui.fragments.home.models.Banner
import com.evdanex.roadtravel.ui.fragments.home.models.PlanItem

/**
 * 计划卡片渐变色，按索引循环使用
 */
private val planCardGradients = listOf(
    listOf(Color(0xFFE6F3FF), Color(0xFFFFFFFF)),
    listOf(Color(0xFFFFF6DC), Color(0xFFFFFFFF)),
    listOf(Color(0xFFE5FAF1), Color(0xFFFFFFFF)),
    listOf(Color(0xFFF1ECFF), Color(0xFFFFFFFF))
)

/**
 * 根据颜色索引创建计划卡片的线性渐变（左上到右下）
 */
fun createLinearGradient(colorIndex: Int): Brush {
    // mod, unlike %, never returns a negative result for a positive divisor, so any index picks
    // one of the four pairs: 5 gives 1 and -1 gives 3.
    val colors = planCardGradients[colorIndex.mod(planCardGradients.size)]
    // Offset.Infinite as the end resolves to the far corner of the area being drawn, so the
    // gradient scales with the card whatever its size.
    return Brush.linearGradient(colors = colors, start = Offset.Zero, end = Offset.Infinite)
}

/**
 * 解析服务端下发的颜色字符串（如 #1890FF），失败时使用默认蓝色
 */
private fun parseTabColor(color: String): Color =
    runCatching { Color(android.graphics.Color.parseColor(color)) }.getOrDefault(Color(0xFF1890FF))

/**
 * 热门标签列表
 */
@Composable
fun HotTagsList(
    hotTags: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit
) {
    // Tags are passed on unchanged as hotCities, and no loading flag is given, so the callee's
    // default applies.
    SmartHotTagsList(
        hotCities = hotTags,
        selectedIndex = selectedIndex,
        onTagSelected = onSelect
    )
}

/**
 * 热门标签骨架屏
 */
@Composable
fun HotTagsListSkeleton(modifier: Modifier = Modifier) {
    SmartHotTagsList(loading = true, modifier = modifier)
}

/**
 * 计划列表卡片：标题行（城市 + 标签 + 查看更多）与计划项列表
 */
@Composable
fun PlanListCard(
    modifier: Modifier = Modifier,
    cityName: String,
    tabTitle: String,
    tabColor: String,
    dataList: List<PlanItem>,
    onViewMore: () -> Unit,
    onPlanClick: (PlanItem) -> Unit,
    onFavoriteClick: (PlanItem) -> Unit
) {
    // Zero elevation gives a flat card with no shadow.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            // SpaceBetween pushes the view-more link to the right end whatever the title length.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = cityName,
                        color = Color(0xFF1A1A1F),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    // The badge color comes from the tabColor string. A value parseColor rejects,
                    // such as one missing its leading #, falls back to the default blue in
                    // parseTabColor.
                    Text(
                        text = tabTitle,
                        modifier = Modifier
                            .background(parseTabColor(tabColor), RoundedCornerShape(4.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        color = Color.White,
                        fontSize = 12.sp
                    )
                }
                Row(
                    modifier = Modifier.clickable(onClick = onViewMore),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = "查看更多", color = Color(0xFF999999), fontSize = 12.sp)
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        contentDescription = "查看更多",
                        modifier = Modifier.size(16.dp),
                        tint = Color(0xFF999999)
                    )
                }
            }
            // Each row's position is passed as colorIndex, and a spacer precedes every row,
            // including the first, separating it from the header. An empty list leaves only the
            // header row.
            dataList.forEachIndexed { index, item ->
                Spacer(modifier = Modifier.height(8.dp))
                SmartPlanItemCard(
                    loading = false,
                    item = item,
                    colorIndex = index,
                    onCardClick = { onPlanClick(item) },
                    onFavoriteClick = { onFavoriteClick(item) }
                )
            }
        }
    }
}

/**
 * 计划列表骨架屏
 */
@Composable
fun PlanListCardSkeleton(modifier: Modifier = Modifier) {
    // The placeholder mirrors the live card: a 120x20dp bar for the title row, then two item
    // skeletons with the same 8dp spacers.
    Column(modifier = modifier.fillMaxWidth()) {
        AutoSkeletonScreen(
            isLoading = true,
            modifier = Modifier
                .width(120.dp)
                .height(20.dp)
        ) {}
        repeat(2) { index ->
            Spacer(modifier = Modifier.height(8.dp))
            SmartPlanItemCard(loading = true, colorIndex = index)
        }
    }
}

/**
 * Banner 轮播
 */
@Composable
fun BannerCarousel(
    banners: List<Banner>,
    modifier: Modifier = Modifier,
    onBannerClick: (Banner) -> Unit
) {
    // The live carousel passes loading = false explicitly; BannerCarouselSkeleton calls the same
    // composable with loading = true and no banners.
    SmartBannerCarousel(
        loading = false,
        banners = banners,
        onBannerClick = onBannerClick,
        modifier = modifier
    )
}

/**
 * Banner 轮播骨架屏
 */
@Composable
fun BannerCarouselSkeleton(modifier: Modifier = Modifier) {
    SmartBannerCarousel(loading = true, modifier = modifier)
}

/**
 * 提示词列表，点击后交给 onPromptClick 处理（登录检查与跳转AI对话）
 */
@Composable
fun PromptsList(
    prompts: List<String>,
    modifier: Modifier = Modifier,
    onPromptClick: (String) -> Unit
) {
    // spacedBy puts 8dp between the heading and each prompt row; the skeleton uses the same
    // spacing, so swapping them does not shift layout.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = "试试这样问",
            color = Color(0xFF1A1A1F),
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )
        // clip comes before background and clickable, so both the white fill and the press ripple
        // follow the 8dp corners. Padding comes last, so the whole padded row is tappable.
        prompts.forEach { prompt ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.White)
                    .clickable { onPromptClick(prompt) }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(R.drawable.ai_travel),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp)
                )
                Spacer(modifier = Modifier.width(8.dp))
                // weight(1f) lets the prompt take the remaining width so the arrow stays at the
                // end, and long prompts are cut after two lines with an ellipsis.
                Text(
                    text = prompt,
                    modifier = Modifier.weight(1f),
                    color = Color(0xFF1C2126),
                    fontSize = 14.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = Color(0xFF999999)
                )
            }
        }
    }
}

/**
 * 提示词列表骨架屏
 */
@Composable
fun PromptsListSkeleton(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Three 40dp rounded bars stand in for prompt rows.
        repeat(3) {
            AutoSkeletonScreen(
                isLoading = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp),
                config = SkeletonConfig(cornerRadius = 8.dp)
            ) {}
        }
    }
}
