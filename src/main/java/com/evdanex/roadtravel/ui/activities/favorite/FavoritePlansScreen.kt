/*
 * Shows the user's favorited trip plans as a paged list under a title bar. The view model's paging
 * flow is collected into lazy paging items and handed to PagingLazyColumn, which draws each loaded
 * item as a FavoriteItemCard and falls back to EmptyContent for its empty state. Back, item taps
 * and favorite toggles are passed back to the view model. After each composition, a SideEffect
 * draws the window edge-to-edge with dark status-bar icons.
 */
package com.evdanex.roadtravel.ui.activities.favorite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.paging.compose.collectAsLazyPagingItems

import com.evdanex.roadtravel.ui.activities.favorite.components.FavoriteItemCard
import com.evdanex.roadtravel.ui.components.paginglazrycolumn.PagingConfigs
import com.evdanex.roadtravel.ui.components.paginglazrycolumn.PagingLazyColumn
import com.evdanex.roadtravel.ui.components.titlebar.TitleBar

/**
 * 我的收藏行程页面
 * 使用 PagingLazyColumn 实现分页加载
 */
@Composable
fun FavoritePlansScreen(
    viewModel: FavoritePlansViewModel,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Collects the view model's paging flow into LazyPagingItems, which loads pages as the list
    // scrolls and recomposes the screen when data or load state changes.
    val pagingItems = viewModel.pagingFlow.collectAsLazyPagingItems()

    val view = LocalView.current
    // SideEffect runs after every successful composition, so these window settings are reapplied
    // on each recomposition. The cast requires the view's context to be a FavoritePlansActivity;
    // any other host throws ClassCastException.
    SideEffect {
        // 1. 获取 Window
        val window = (view.context as FavoritePlansActivity).window

        // 2. 让内容延伸到系统栏后面 (Edge-to-Edge)
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // 3. 设置状态栏图标颜色 (true = 深色图标, false = 亮色图标)
        val insetsController = WindowCompat.getInsetsController(window, view)
        insetsController.isAppearanceLightStatusBars = true // 状态栏使用深色图标
    }

    // Stacks the title bar above the list, with the list filling the remaining height.
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A transparent container lets the screen background show through the title bar, which
        // sits in the edge-to-edge area.
        TitleBar(
            title = "行程收藏",
            leftIcon = Icons.AutoMirrored.Filled.ArrowBack,
            onLeftIconClick = {
                viewModel.onBackPressed()
            },
            containerColor = Color.Transparent
        )
        // For each loaded item, tapping the card opens that plan's detail, and the favorite
        // control calls toggleFavorite with the same item.
        PagingLazyColumn(
            pagingItems = pagingItems,
            modifier = Modifier.fillMaxSize(),
            config = PagingConfigs.Embedded,
            itemContent = { favoriteItem ->
                FavoriteItemCard(
                    item = favoriteItem,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                    onItemClick = { viewModel.navigateToPlanDetail(favoriteItem) },
                    onFavoriteClick = { viewModel.toggleFavorite(favoriteItem) },
                    onOpenClick = {},
                    onDeleteClick = {},
                    onRetryClick = {}
                )
            },
            emptyContent = {
                EmptyContent()
            },
        )
    }
}

/**
 * 空内容提示
 */
@Composable
private fun EmptyContent() {
    // Centers an icon, a title and a hint horizontally, separated by 16dp and 8dp gaps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text = "📭", fontSize = 48.sp)
        Spacer(modifier = Modifier.height(16.dp))
        // Uses onSurfaceVariant so the message reads as muted secondary text that follows the
        // theme's colors.
        Text(text = "暂无收藏的行程", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 16.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Medium)
        Spacer(modifier = Modifier.height(8.dp))
        Text(text = "快去首页收藏喜欢的行程吧", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
    }
}
