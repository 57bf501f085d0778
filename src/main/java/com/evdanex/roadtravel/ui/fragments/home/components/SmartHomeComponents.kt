/*
 * Renders three home-screen pieces, a selectable tag row, an auto-advancing banner pager and a
 * plan card, each wrapped in SmartSkeletonWrapper and driven by a loading flag. While loading,
 * each swaps its real data for fixed placeholder content so the layout has items to render, and
 * click callbacks on the banner and plan card are suppressed. All visible text, images and icons
 * pass through the private SmartText, SmartImage and SmartIcon helpers at the end, so they share
 * ellipsis and sizing behaviour. Callers own the selection and favourite state and receive only
 * indices or items back through the callbacks.
 */
package com.evdanex.roadtravel.ui.fragments.home.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evdanex.roadtravel.basiclibrary.image.components.NetworkImage
import com.evdanex.roadtravel.ui.components.skeleton.SkeletonConfig
import com.evdanex.roadtravel.ui.components.skeleton.SmartSkeletonWrapper
import com.evdanex.roadtravel.ui.fragments.home.models.Banner
import com.evdanex.roadtravel.ui.fragments.home.models.PlanItem

import kotlinx.coroutines.delay

/**
 * 智能热门标签组件
 */
@Composable
fun SmartHotTagsList(
    loading: Boolean,
    tags: List<String> = emptyList(),
    selectedIndex: Int = 0,
    onTagClick: (Int) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // The skeleton config uses a 20dp corner radius, matching the tag cards'
    // RoundedCornerShape(20.dp) below.
    SmartSkeletonWrapper(
        isLoading = loading,
        modifier = modifier,
        config = SkeletonConfig(
            cornerRadius = 20.dp, // 圆角标签骨架
            enableShimmer = true
        )
    ) {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Five empty strings stand in for tags while loading, so the row keeps a fixed count
            // of pill-shaped cards whatever the real list holds; once loaded, an empty tags list
            // renders no cards.
            val displayTags = if (loading) listOf("", "", "", "", "") else tags
            
            // Selection is by position, so selectedIndex 2 highlights the third tag, and an index
            // outside the list highlights nothing.
            itemsIndexed(displayTags) { index, tag ->
                val isSelected = index == selectedIndex
                
                // The selected card turns blue with white medium text, and the rest stay
                // near-white with dark normal text; the card reports only the index, and the
                // caller must pass the new selectedIndex back for the highlight to move.
                Card(
                    modifier = Modifier.clickable { 
                        onTagClick(index) 
                    },
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = if (isSelected) Color(0xFF0069FF) else Color(0xFFFDFEFE)
                    ),
                    elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
                ) {
                    // SmartText limits each tag to one line with an ellipsis.
                    SmartText(
                        text = tag,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        style = TextStyle(
                            color = if (isSelected) Color.White else Color(0xFF1C2126),
                            fontSize = 14.sp,
                            fontWeight = if (isSelected) FontWeight.Medium else FontWeight.Normal
                        )
                    )
                }
            }
        }
    }
}

/**
 * 智能轮播图组件
 */
@Composable
fun SmartBannerCarousel(
    loading: Boolean,
    banners: List<Banner> = emptyList(),
    onBannerClick: (Banner) -> Unit = {},
    modifier: Modifier = Modifier,
    autoScrollInterval: Long = 3000L
) {
    // The 12dp skeleton radius matches the card and image clipping used below.
    SmartSkeletonWrapper(
        isLoading = loading,
        modifier = modifier,
        config = SkeletonConfig(
            cornerRadius = 12.dp,
            enableShimmer = true
        )
    ) {
        // Three placeholder banners give the pager and its indicator something to lay out during
        // loading.
        val displayBanners = if (loading) {
            listOf(
                Banner(1, "占位标题1", "", ""),
                Banner(2, "占位标题2", "", ""),
                Banner(3, "占位标题3", "", "")
            )
        } else {
            banners
        }
        
        // With no banners after loading, nothing is drawn inside the wrapper: no pager, card or
        // indicator.
        if (displayBanners.isNotEmpty()) {
            // The page count is read through a lambda, so the pager follows the current size of
            // displayBanners.
            val pagerState = rememberPagerState(
                initialPage = 0,
                pageCount = { displayBanners.size }
            )
            
            // 自动轮播但骨架状态下不轮播
            if (!loading) {
                // Keying the effect on currentPage restarts the timer on every page change, so a
                // manual swipe resets the countdown instead of letting a stale timer jump the
                // page.
                LaunchedEffect(pagerState.currentPage) {
                    delay(autoScrollInterval)
                    // The modulo wraps from the last page back to the first, e.g. with 3 banners,
                    // page 2 gives (2 + 1) % 3 = 0.
                    val nextPage = (pagerState.currentPage + 1) % displayBanners.size
                    pagerState.animateScrollToPage(nextPage)
                }
            }
            
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(100.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                    elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
                ) {
                    // Each page indexes displayBanners directly, which stays in range because
                    // pageCount is the same list's size.
                    HorizontalPager(
                        state = pagerState,
                        modifier = Modifier.fillMaxSize()
                    ) { page ->
                        val banner = displayBanners[page]
                        
                        // The image is clipped to the card's 12dp corners; the aspectRatio
                        // argument is taken by SmartImage, while the 100dp card height sets the
                        // visible size.
                        SmartImage(
                            modifier = Modifier
                                .fillMaxSize()
                                .clip(RoundedCornerShape(12.dp))
                                .clickable { 
                                    // Clicks on placeholder banners are ignored so callers never
                                    // receive a fake Banner.
                                    if (!loading) onBannerClick(banner) 
                                },
                            aspectRatio = 16f / 9f
                        ) {
                            // The image is cropped to fill the page, and the banner title doubles
                            // as its accessibility description.
                            NetworkImage(
                                url = banner.pic,
                                contentDescription = banner.title,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop
                            )
                        }
                    }
                }
                
                // 指示器
                if (displayBanners.size > 1) {
                    // The indicator appears only for two or more banners, so a single banner shows
                    // no dots.
                    Spacer(modifier = Modifier.height(8.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // While loading, the first dot stays selected because the pager does not
                        // advance; afterwards the dot follows pagerState.currentPage.
                        repeat(displayBanners.size) { index ->
                            val isSelected = if (loading) index == 0 else index == pagerState.currentPage
                            
                            // The selected dot is drawn at 8dp in blue, the others at 6dp in light
                            // grey.
                            SmartIcon(
                                imageVector = Icons.Default.FavoriteBorder,
                                contentDescription = null,
                                modifier = Modifier.size(if (isSelected) 8.dp else 6.dp),
                                tint = Color(if (isSelected) 0xFF1990FF else 0xFFE0E0E0)
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * 智能计划卡片组件
 */
@Composable
fun SmartPlanItemCard(
    loading: Boolean,
    item: PlanItem? = null,
    colorIndex: Int = 0,
    onCardClick: () -> Unit = {},
    onFavoriteClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // The 8dp skeleton radius matches the card shape below.
    SmartSkeletonWrapper(
        isLoading = loading,
        modifier = modifier,
        config = SkeletonConfig(
            cornerRadius = 8.dp,
            enableShimmer = true
        )
    ) {
        // A null item falls back to placeholder text whether or not loading is set, so callers can
        // pass null during loading; costAvg1 129900 in the placeholder displays as 1299.0.
        val displayItem = item ?: PlanItem(
            aiReqid = "",
            subject = "占位标题，可能会比较长，需要多行显示",
            subtitle = "占位副标题描述文本",
            tags = listOf("占位标签1", "占位标签2"),
            costAvg = 1299.0,
            costAvg1 = 129900L,
            planId = 0,
            isOwn = false
        )
        
        // Card clicks are gated on loading, just like the favourite icon's own click handler.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { if (!loading) onCardClick() },
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(containerColor = Color.Transparent)
        ) {
            // The background comes from createLinearGradient(colorIndex), so callers vary the card
            // colour by passing different indices.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(createLinearGradient(colorIndex))
                    .padding(horizontal = 10.dp, vertical = 16.dp)
            ) {
                Column(horizontalAlignment = Alignment.Start) {
                    // 标题行
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The weight lets the title take the width left over by the 20dp favourite
                        // icon, wrapping to at most two lines before ellipsis.
                        SmartText(
                            text = displayItem.subject,
                            modifier = Modifier.weight(1f),
                            maxLines = 2,
                            style = TextStyle(
                                color = Color.Black,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium
                            )
                        )
                        
                        // isOwn drives the icon shape, its spoken description and its red or grey
                        // tint together, so all three always agree.
                        val favoriteIcon = if (displayItem.isOwn) {
                            Icons.Default.Favorite
                        } else {
                            Icons.Default.FavoriteBorder
                        }
                        val favoriteDesc = if (displayItem.isOwn) "已喜欢" else "未喜欢"
                        
                        // The favourite icon has its own clickable, so callers receive
                        // onFavoriteClick separately from onCardClick.
                        SmartIcon(
                            imageVector = favoriteIcon,
                            contentDescription = favoriteDesc,
                            modifier = Modifier
                                .size(20.dp)
                                .clickable { if (!loading) onFavoriteClick() },
                            tint = if (displayItem.isOwn) Color.Red else Color.Gray
                        )
                    }
                    
                    // The next row shows up to two tag badges on the left and the cost on the
                    // right; the cost divides costAvg1 by 100 and formats it to one decimal, e.g.
                    // 129900 becomes 1299.0.
                    Spacer(modifier = Modifier.height(6.dp))
                    
                    // 标签和费用行
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // 标签区域
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            // Only the first two tags are shown; e.g. ["a", "b", "c"] renders "a"
                            // and "b".
                            displayItem.tags.take(2).forEachIndexed { index, tag ->
                                val (badgeColor, textColor) = if (index == 0) {
                                    // The first badge is blue text on cyan and the second is black
                                    // text on yellow, so badge colour depends on position, not
                                    // content.
                                    Color(0xFFC0FAFF) to Color(0xFF1890FF)
                                } else {
                                    Color(0xFFFFF2C1) to Color(0xFF000000)
                                }
                                
                                SmartText(
                                    text = tag,
                                    modifier = Modifier
                                        .background(badgeColor, RoundedCornerShape(4.dp))
                                        .padding(horizontal = 5.dp),
                                    style = TextStyle(
                                        color = textColor,
                                        fontSize = 10.sp
                                    )
                                )
                                
                                // The 4dp gap goes only after the first badge and only when a
                                // second badge follows.
                                if (index < 1 && displayItem.tags.size > 1) {
                                    Spacer(modifier = Modifier.width(4.dp))
                                }
                            }
                        }
                        
                        // 费用区域
                        SmartText(
                            text = "预计费用: ￥${String.format("%.1f", displayItem.costAvg1 / 100.0)}",
                            style = TextStyle(
                                color = Color(0xFF1890FF),
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Medium
                            )
                        )
                    }
                    
                    Spacer(modifier = Modifier.height(4.dp))
                    
                    // 副标题
                    SmartText(
                        text = displayItem.subtitle,
                        maxLines = 2,
                        style = TextStyle(
                            color = Color.Black,
                            fontSize = 14.sp
                        )
                    )
                }
            }
        }
    }
}

/**
 * Every text here goes through this wrapper, which always ellipsizes overflow and defaults to one
 * line.
 */
@Composable
private fun SmartText(
    text: String,
    modifier: Modifier = Modifier,
    maxLines: Int = 1,
    style: TextStyle = TextStyle()
) {
    Text(
        text = text,
        modifier = modifier,
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
        style = style
    )
}

/**
 * This applies the modifier to a Box and draws the content inside it; the aspectRatio argument is
 * not read here.
 */
@Composable
private fun SmartImage(
    modifier: Modifier = Modifier,
    aspectRatio: Float = 1f,
    content: @Composable () -> Unit
) {
    Box(modifier = modifier) {
        content()
    }
}

/**
 * This forwards straight to Icon; the default Color.Unspecified tint is passed through unchanged.
 */
@Composable
private fun SmartIcon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = Color.Unspecified
) {
    Icon(
        imageVector = imageVector,
        contentDescription = contentDescription,
        modifier = modifier,
        tint = tint
    )
}
