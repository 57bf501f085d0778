/*
 * Shows the items of a Paging `LazyPagingItems` source in a `LazyColumn`, with an optional
 * pull-to-refresh wrapper. The public composable keeps two pieces of refresh state and picks a
 * layout from `config`. The overlay mode and the no-refresh mode share one content builder, and
 * the embedded mode uses a variant that adds a leading indicator row. Each content builder draws
 * its rows in the same order. First comes a placeholder for the refresh load state, shown only
 * while no items are loaded. Then come the data rows, then a footer for the append load state. The
 * embedded indicator reads the same pull-to-refresh state as the box, so it can follow the drag
 * distance.
 */
package com.evdanex.roadtravel.ui.components.paginglazrycolumn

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.paging.LoadState
import androidx.paging.compose.LazyPagingItems
import com.evdanex.roadtravel.basiclibrary.mvvm.extensions.DefaultEmptyContent
import kotlinx.coroutines.launch

/**
 * 通用分页 LazyColumn 组件
 *
 * 功能特性：
 * - 自动处理 Paging 的加载状态（loading/error/empty）
 * - 支持下拉刷新
 * - 支持滚动到底部加载更多
 * - 支持自定义各种状态的 UI
 * - 泛型设计，适用于任何数据类型
 *
 * @param T 数据项的类型
 * @param modifier Modifier 修饰符
 * @param pagingItems Paging 的 LazyPagingItems
 * @param config 配置对象，控制各种功能开关
 * @param listState LazyList 状态（可选，用于自定义滚动行为）
 * @param itemContent 单个列表项的 UI 内容
 * @param loadingContent 初始加载中的占位 UI
 * @param errorContent 错误状态的 UI
 * @param emptyContent 空数据状态的 UI
 * @param loadMoreContent 加载更多状态的 UI
 */
@Composable
fun <T : Any> PagingLazyColumn(
    modifier: Modifier = Modifier,
    pagingItems: LazyPagingItems<T>,
    config: PagingConfig = PagingConfig(),
    listState: LazyListState = rememberLazyListState(),
    itemContent: @Composable (T) -> Unit,
    loadingContent: @Composable () -> Unit = ComposableSingletonsPagingLazyColumnKt.lambda_1357750103,
    errorContent: @Composable (Throwable, () -> Unit) -> Unit = { throwable, onRetry ->
        DefaultErrorItem(
            throwable = throwable,
            onRetry = if (config.showRetryOnError) onRetry else null
        )
    },
    emptyContent: @Composable () -> Unit = {
        if (config.showEmptyPlaceholder) {
            // When `showEmptyPlaceholder` is false, the list still holds the empty-state row, but
            // that row draws nothing.
            DefaultEmptyContent()
        }
    },
    loadMoreContent: @Composable () -> Unit = {
        if (config.showLoadMoreIndicator) {
            // When `showLoadMoreIndicator` is false, the footer row still exists while appending,
            // but it draws nothing.
            LoadMoreIndicator()
        }
    }
) {
    // 刷新状态管理
    var isRefreshing by remember { mutableStateOf(false) }
    // Tells a refresh started by the pull gesture apart from one Paging starts itself, such as the
    // initial load. Only the first kind lights the embedded spinner.
    var isUserRefreshing by remember { mutableStateOf(false) } // 用户主动触发的刷新
    // This one state object goes to both the `PullToRefreshBox` and the embedded indicator, so the
    // indicator row can read `distanceFraction` from the live drag.
    val pullToRefreshState = rememberPullToRefreshState()
    val coroutineScope = rememberCoroutineScope()
    
    // 监听刷新状态
    LaunchedEffect(pagingItems.loadState.refresh) {
        // The effect is keyed on the refresh `LoadState`, so it reruns on each state change and
        // keeps `isRefreshing` in step with Paging. Trace: a pull sets `isUserRefreshing` to true,
        // refresh goes to Loading and `isRefreshing` becomes true, then NotLoading clears both
        // flags.
        isRefreshing = pagingItems.loadState.refresh is LoadState.Loading
        // 如果刷新完成，重置用户刷新标志
        if (!isRefreshing) {
            // Clearing the flag only here means it lasts for the whole user refresh, however long
            // the load takes.
            isUserRefreshing = false
        }
    }
    
    // Does nothing when pull refresh is off. Otherwise it marks the refresh as user-started and
    // asks Paging to reload from the start.
    val onRefresh: () -> Unit = {
        if (config.enablePullRefresh) {
            // The flag is set before `refresh()` is called. That way, when the effect above sees
            // Loading, the refresh already counts as user-started.
            isUserRefreshing = true // 标记为用户主动触发
            coroutineScope.launch {
                pagingItems.refresh()
            }
        }
    }
    
    // 根据刷新指示器模式采用不同的布局方式
    if (config.enablePullRefresh) {
        // Both modes wrap the list in `PullToRefreshBox`. They differ only in whether the box
        // draws its own indicator or the list draws one as a row.
        when (config.refreshIndicatorMode) {
            RefreshIndicatorMode.Overlay -> {
                // 浮层模式：指示器叠加在内容之上，不占用空间
                PullToRefreshBox(
                    isRefreshing = isRefreshing,
                    onRefresh = onRefresh,
                    modifier = modifier,
                    state = pullToRefreshState,
                    content = {
                        PagingLazyColumnContent(
                            pagingItems = pagingItems,
                            config = config,
                            modifier = Modifier,
                            listState = listState,
                            itemContent = itemContent,
                            loadingContent = loadingContent,
                            errorContent = errorContent,
                            emptyContent = emptyContent,
                            loadMoreContent = loadMoreContent
                        )
                    }
                )
            }
            // Passing an empty `indicator` turns off the box's built-in indicator, so only the
            // list row shows pull and refresh progress.
            RefreshIndicatorMode.Embedded -> {
                // 嵌入模式：指示器嵌入到列表中，作为列表项显示
                PullToRefreshBox(
                    isRefreshing = isRefreshing,
                    onRefresh = onRefresh,
                    modifier = modifier,
                    state = pullToRefreshState,
                    indicator = {},
                    content = {
                        PagingLazyColumnContentWithEmbeddedIndicator(
                            pagingItems = pagingItems,
                            config = config,
                            isRefreshing = isRefreshing,
                            isUserRefreshing = isUserRefreshing,
                            state = pullToRefreshState,
                            modifier = Modifier,
                            listState = listState,
                            itemContent = itemContent,
                            loadingContent = loadingContent,
                            errorContent = errorContent,
                            emptyContent = emptyContent,
                            loadMoreContent = loadMoreContent
                        )
                    }
                )
            }
        }
    } else {
        // 不启用下拉刷新时
        PagingLazyColumnContent(
            pagingItems = pagingItems,
            config = config,
            modifier = modifier,
            listState = listState,
            itemContent = itemContent,
            loadingContent = loadingContent,
            errorContent = errorContent,
            emptyContent = emptyContent,
            loadMoreContent = loadMoreContent
        )
    }
}

/**
 * 分页列表内容
 */
@Composable
private fun <T : Any> PagingLazyColumnContent(
    pagingItems: LazyPagingItems<T>,
    config: PagingConfig,
    modifier: Modifier = Modifier,
    listState: LazyListState = rememberLazyListState(),
    itemContent: @Composable (T) -> Unit,
    loadingContent: @Composable () -> Unit,
    errorContent: @Composable (Throwable, () -> Unit) -> Unit,
    emptyContent: @Composable () -> Unit,
    loadMoreContent: @Composable () -> Unit
) {
    // The data rows are keyed by the peeked item's `hashCode` joined with its index. `peek` does
    // not trigger a page load, and an unloaded placeholder gives a key such as "null_3". Because
    // the index is part of the key, equal items at different positions never collide. Null
    // placeholders skip `itemContent` and take no visible space.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(vertical = 4.dp)
    ) {
        // 处理初始加载状态
        when (val refreshState = pagingItems.loadState.refresh) {
            is LoadState.Loading -> {
                // The loading placeholder shows only when the list is empty. If items are already
                // loaded during a refresh, such as a pull refresh, those items stay visible
                // instead.
                if (pagingItems.itemCount == 0) {
                    item {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(32.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            loadingContent()
                        }
                    }
                }
            }
            
            is LoadState.Error -> {
                // A refresh error is shown in the list only when there is nothing else to show.
                // With items loaded, the error produces no row.
                if (pagingItems.itemCount == 0) {
                    item {
                        // The retry callback calls `pagingItems.retry()`, which retries the loads
                        // that failed.
                        errorContent(refreshState.error) { pagingItems.retry() }
                    }
                }
            }
            
            is LoadState.NotLoading -> {
                // NotLoading with zero items is treated as an empty result and shows the empty
                // content.
                if (pagingItems.itemCount == 0) {
                    item {
                        emptyContent()
                    }
                }
            }
        }
        
        // 渲染列表项
        items(
            count = pagingItems.itemCount,
            key = { index -> "${pagingItems.peek(index)?.hashCode()}_$index" }
        ) { index ->
            pagingItems[index]?.let { item ->
                itemContent(item)
            }
        }
        
        // 处理加载更多状态
        if (config.enableLoadMore) {
            // The footer follows the append state only. Loading shows `loadMoreContent`, Error
            // reuses `errorContent` with a retry callback, and NotLoading adds no row, even when
            // pagination has ended.
            when (val appendState = pagingItems.loadState.append) {
                is LoadState.Loading -> {
                    item {
                        loadMoreContent()
                    }
                }
                
                is LoadState.Error -> {
                    item {
                        errorContent(appendState.error) { pagingItems.retry() }
                    }
                }
                
                is LoadState.NotLoading -> {
                    // 不显示任何内容
                }
            }
        }
    }
}

/**
 * 分页列表内容（带嵌入式指示器版本）
 * 指示器作为列表的第一个 item
 */
@Composable
private fun <T : Any> PagingLazyColumnContentWithEmbeddedIndicator(
    pagingItems: LazyPagingItems<T>,
    config: PagingConfig,
    isRefreshing: Boolean,
    isUserRefreshing: Boolean,
    state: androidx.compose.material3.pulltorefresh.PullToRefreshState,
    modifier: Modifier = Modifier,
    listState: LazyListState = rememberLazyListState(),
    itemContent: @Composable (T) -> Unit,
    loadingContent: @Composable () -> Unit,
    errorContent: @Composable (Throwable, () -> Unit) -> Unit,
    emptyContent: @Composable () -> Unit,
    loadMoreContent: @Composable () -> Unit
) {
    // Builds the same rows as the plain content builder, in the same order, but first adds an
    // optional indicator row.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(vertical = 4.dp)
    ) {
        // 嵌入式刷新指示器作为列表第一项
        // 只有在手动触发刷新或下拉时才显示
        if (config.showRefreshIndicator && (isRefreshing && isUserRefreshing || state.distanceFraction > 0f)) {
            // The indicator row exists only while `showRefreshIndicator` is on and either a user
            // refresh is running or the list is being pulled. For example, a drag at
            // `distanceFraction` 0.5 shows the row at half progress. A refresh Paging starts by
            // itself, with no drag, adds no row. The fixed key keeps the row's identity stable as
            // it comes and goes.
            item(key = "refresh_indicator") {
                // Passing the combined flag means the spinner shows only for a refresh the user
                // started by pulling.
                EmbeddedRefreshIndicator(
                    isRefreshing = isRefreshing && isUserRefreshing,
                    state = state
                )
            }
        }
        
        // 处理初始加载状态
        when (val refreshState = pagingItems.loadState.refresh) {
            is LoadState.Loading -> {
                // While the list is empty, the loading placeholder sits under the indicator row if
                // that row is present.
                if (pagingItems.itemCount == 0) {
                    item {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(32.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            loadingContent()
                        }
                    }
                }
            }
            
            is LoadState.Error -> {
                // As in the plain builder, a refresh error shows only while no items are loaded.
                if (pagingItems.itemCount == 0) {
                    item {
                        errorContent(refreshState.error) { pagingItems.retry() }
                    }
                }
            }
            
            is LoadState.NotLoading -> {
                if (pagingItems.itemCount == 0) {
                    item {
                        emptyContent()
                    }
                }
            }
        }
        
        // 渲染列表项
        items(
            count = pagingItems.itemCount,
            key = { index -> "${pagingItems.peek(index)?.hashCode()}_$index" }
        ) { index ->
            pagingItems[index]?.let { item ->
                itemContent(item)
            }
        }
        
        // 处理加载更多状态
        if (config.enableLoadMore) {
            // Footer rules are the same as in the plain builder: loading, error with retry, or
            // nothing.
            when (val appendState = pagingItems.loadState.append) {
                is LoadState.Loading -> {
                    item {
                        loadMoreContent()
                    }
                }
                
                is LoadState.Error -> {
                    item {
                        errorContent(appendState.error) { pagingItems.retry() }
                    }
                }
                
                is LoadState.NotLoading -> {
                    // 不显示任何内容
                }
            }
        }
    }
}

/**
 * 嵌入式刷新指示器
 */
@Composable
private fun EmbeddedRefreshIndicator(
    isRefreshing: Boolean,
    state: androidx.compose.material3.pulltorefresh.PullToRefreshState,
    modifier: Modifier = Modifier
) {
    // 直接使用 distanceFraction 获取拉动进度
    val indicatorProgress = if (isRefreshing) 1f else state.distanceFraction
    
    // While refreshing, the progress is pinned at 1. Otherwise it follows the pull distance, so a
    // drag at 0.3 gives 0.3.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        // The refreshing check comes first, so a running refresh always shows the spinner,
        // whatever the drag distance. When neither branch matches, the row draws nothing.
        when {
            isRefreshing -> {
                // 正在刷新时显示旋转动画
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    // Without a `progress` argument this indicator spins with no fixed value,
                    // since refresh time is unknown.
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = "刷新中...",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            
            // This branch covers a pull in progress with no refresh running. The ring fills in
            // step with the drag.
            indicatorProgress > 0f -> {
                // 拉动过程中显示进度指示
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    // 使用 remember 避免重复创建 lambda
                    val progressFactory = remember(indicatorProgress) { { indicatorProgress } }
                    // The progress lambda is remembered per `indicatorProgress` value, so a new
                    // lambda is built only when the pull distance changes.
                    CircularProgressIndicator(
                        progress = progressFactory,
                        modifier = Modifier.size(24.dp),
                        trackColor = MaterialTheme.colorScheme.surfaceVariant,
                        strokeWidth = 2.dp
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    // `distanceFraction` reaches 1 at the refresh threshold and can go above it.
                    // At 0.6 the label asks the user to keep pulling. At 1.0 or more it says that
                    // letting go will refresh.
                    Text(
                        text = if (indicatorProgress >= 1f) "释放刷新" else "下拉刷新",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}
