/*
 * Shows the header of the plan details screen. It switches between a swipeable image carousel and
 * a route map, depending on the display mode passed in, and lays a transparent title bar over
 * both. The container height and the right-hand toggle icon come from that same mode. Mode changes
 * cross-fade over 300 ms. Back and toggle taps go to the caller's callbacks, so displayMode only
 * changes when the caller changes it. The only state held here is the carousel's pager position.
 */
package com.evdanex.roadtravel.ui.activities.plan.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.evdanex.roadtravel.basiclibrary.image.components.NetworkImage
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.ui.activities.plan.PlanDetailsViewModel
import com.evdanex.roadtravel.ui.activities.plan.models.Route
import com.evdanex.roadtravel.ui.components.titlebar.IconBackground
import com.evdanex.roadtravel.ui.components.titlebar.RightIconButton
import com.evdanex.roadtravel.ui.components.titlebar.TitleBar

/**
 * 行程详情页顶部容器组件
 * 独立管理轮播图容器和标题栏
 */
@Composable
fun TopContainer(
    modifier: Modifier = Modifier,
    displayMode: PlanDetailsViewModel.TopDisplayMode,
    banners: List<String>,
    latitude: Double,
    longitude: Double,
    routes: List<Route> = emptyList(),
    onModeToggle: () -> Unit,
    onBackClick: () -> Unit
) {
    // 根据模式调整高度
    val containerHeight = when (displayMode) {
        // The height is a plain value, not an animated one. It jumps to the new mode's height at
        // once while the content cross-fades.
        PlanDetailsViewModel.TopDisplayMode.CAROUSEL -> PlanDetailsViewModel.CAROUSEL_HEIGHT_DP.dp
        PlanDetailsViewModel.TopDisplayMode.MAP -> PlanDetailsViewModel.MAP_HEIGHT_DP.dp
    }
    
    // Children are stacked in order, so the title bar declared after AnimatedContent is drawn on
    // top of the carousel or map.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(containerHeight),
        contentAlignment = Alignment.TopStart
    ) {
        // 内容区域（轮播或地图）
        AnimatedContent(
            targetState = displayMode,
            modifier = Modifier.fillMaxSize(),
            transitionSpec = {
                fadeIn(animationSpec = tween(300)) togetherWith fadeOut(animationSpec = tween(300))
            },
            label = "TopContainerContent"
        ) { mode ->
            when (mode) {
                // The carousel receives the fill modifier, so its empty placeholder also covers
                // the whole container.
                PlanDetailsViewModel.TopDisplayMode.CAROUSEL -> {
                    // 轮播图内容 - 填满容器
                    CarouselContent(
                        banners = banners,
                        modifier = Modifier.fillMaxSize()
                    )
                }

                // Routes default to an empty list when the caller passes none; latitude and
                // longitude are always passed through.
                PlanDetailsViewModel.TopDisplayMode.MAP -> {
                    // 地图内容 - 填满容器
                    MapContainer(
                        modifier = Modifier.fillMaxSize(),
                        latitude = latitude,
                        longitude = longitude,
                        routes = routes,
                        mapOffsetRatio = 0.25f
                    )
                }
            }
        }
        
        // 标题栏（透明背景，覆盖在顶部）
        TitleBar(
            title = "",
            leftIcon = Icons.AutoMirrored.Filled.ArrowBack,
            containerColor = Color.Transparent,
            contentColor = Color.White,
            leftBackground = IconBackground(
                backgroundColor = Color.Black.copy(alpha = 0.3f),
                padding = 6.dp
            ),
            rightIconButtons = listOf(
                RightIconButton(
                    imageVector = when (displayMode) {
                        // The icon shows the mode a tap switches to, not the current mode: the
                        // carousel shows the map icon, and the map shows the photo icon.
                        PlanDetailsViewModel.TopDisplayMode.CAROUSEL -> Icons.Default.Map
                        PlanDetailsViewModel.TopDisplayMode.MAP -> Icons.Default.Photo
                    },
                    contentDescription = when (displayMode) {
                        // The content description also names the destination mode. This keeps it
                        // in step with the icon chosen above.
                        PlanDetailsViewModel.TopDisplayMode.CAROUSEL -> "切换到地图"
                        PlanDetailsViewModel.TopDisplayMode.MAP -> "切换到轮播图"
                    },
                    onClick = onModeToggle,
                    background = IconBackground(
                        backgroundColor = Color.Black.copy(alpha = 0.3f),
                        padding = 6.dp
                    )
                )
            ),
            onLeftIconClick = onBackClick,
            modifier = Modifier.align(Alignment.TopStart)
        )
    }
}

/**
 * 轮播图内容
 */
@Composable
private fun CarouselContent(
    banners: List<String>,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.FillBounds
) {

    
    // With no URLs, a gray placeholder with a label is shown. No pager or pager state is created
    // in that case.
    if (banners.isEmpty()) {
        // 暂无图片提示
        Box(
            modifier = modifier
                .background(Color.Gray.copy(alpha = 0.3f)),
            contentAlignment = Alignment.Center
        ) {
            // Gray text on a translucent gray background, centered in the caller-sized box.
            Text(
                text = "暂无图片",
                color = Color.Gray
            )
        }
        // The early return skips the pager and the indicator entirely for an empty list.
        return
    }
    
    // The page count is read through a lambda from banners.size, so the pager follows the list's
    // length. For example, three URLs give pages 0 to 2.
    val pagerState = rememberPagerState(pageCount = { banners.size })
    
    // The pager and the dot row share this box, with the dots placed later so they draw over the
    // images.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {

        // 使用NetworkImage + HorizontalPager实现轮播图
        androidx.compose.foundation.pager.HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize()
        ) { page ->
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // Each page loads banners[page]; page is always within 0 until banners.size.
                // Success and failure are logged with the URL under the TopContainer tag, and a
                // failure also logs the throwable from the error result.
                NetworkImage(
                    url = banners[page],
                    contentDescription = "行程图片 ${page + 1}",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = scale,
                    onSuccess = {
                        LogManager.d("TopContainer", "图片加载成功: ${banners[page]}")
                    },
                    onError = { errorResult ->
                        LogManager.e("TopContainer", "图片加载失败: ${banners[page]}", errorResult.result.throwable)
                    }
                )
            }
        }
        
        // 指示器（叠加在轮播图上，仅当有多张图时显示）
        if (banners.size > 1) {
            // The dot row sits at the bottom center, inset 16 dp, and appears only when there are
            // at least two images.
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // One dot is drawn per banner. Reading currentPage makes the dots recompose as the
                // user swipes. For example, with four banners on page 2, the third dot is 8 dp and
                // solid white, and the others are 6 dp at half opacity.
                repeat(banners.size) { index ->
                    val isSelected = index == pagerState.currentPage
                    // The dot size changes with selection, and the fixed 4 dp spacing keeps the
                    // gaps the same.
                    Box(
                        modifier = Modifier
                            .size(if (isSelected) 8.dp else 6.dp)
                            .background(
                                color = if (isSelected) Color.White else Color.White.copy(alpha = 0.5f),
                                shape = CircleShape
                            )
                    )
                }
            }
        }
    }
}
