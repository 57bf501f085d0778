/*
 * Shows a city picker as a single LazyColumn with these items in order: an optional
 * current-selection card, an always-present location card, an optional hot-city grid, and then
 * either flat search results or letter groups with sticky headers. When no search is active, each
 * scroll change maps the first visible item index back to a letter group and reports that letter
 * to the caller. The mapping recounts the items the list emits, so the two must be kept in the
 * same order with the same skip rules.
 */
package com.evdanex.roadtravel.ui.activities.city.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evdanex.roadtravel.ui.activities.city.models.CityItemData

/**
 * 城市选择内容组件
 * 包含当前城市、定位城市、热门城市、字母索引和城市列表
 *
 * @param modifier 修饰符
 * @param searchQuery 搜索查询
 * @param hotCities 热门城市列表
 * @param locationCity 定位城市
 * @param listState 列表滚动状态
 * @param onCitySelected 城市选择回调
 */
@Composable
fun CitySelectionContent(
    modifier: Modifier = Modifier,
    searchQuery: String,
    groupedCities: Map<String, List<CityItemData>>,
    hotCities: List<CityItemData>,
    selectedCity: CityItemData?,
    locationCity: CityItemData?,
    listState: LazyListState,
    onCitySelected: (CityItemData) -> Unit,
    onLocationCityClick: (CityItemData) -> Unit,
    onRetryLocation: () -> Unit,
    isLocating: Boolean = false,
    onCurrentAlphabetChanged: ((String?) -> Unit)? = null
) {
    // 滚动时计算并回调当前可见字母
    LaunchedEffect(
        listState.firstVisibleItemIndex,
        listState.firstVisibleItemScrollOffset
    ) {
        // The effect is keyed on both the index and the pixel offset, so it restarts on every
        // scroll change. It is skipped during a search, because the flat result list has no letter
        // sections to report.
        if (searchQuery.isBlank() && onCurrentAlphabetChanged != null) {
            // selectedCity and hotCities must be the same values the list below is built from,
            // because they decide how many items come before the first letter header.
            val currentAlphabet = getCurrentVisibleAlphabet(listState, groupedCities, selectedCity, true, hotCities)
            // The callback can receive null while the top sections are visible, or when the index
            // is past every letter group.
            onCurrentAlphabetChanged.invoke(currentAlphabet)
        }
    }

    val density = LocalDensity.current
    // The navigation bar inset is converted from pixels to dp and added to the 16dp bottom
    // padding, so the last row can scroll clear of the system bar.
    val bottomInset = with(density) { WindowInsets.navigationBars.getBottom(density).toDp() }
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(bottom = 16.dp + bottomInset) // Account for bottom inset
    ) {
        // 当前城市区域
        if (selectedCity != null) {
            // Fixed keys let the LazyColumn keep item identity and scroll position when sections
            // appear or disappear between compositions.
            item(key = "selected_city") {
                CurrentCitySection(
                    city = selectedCity,
                    onCitySelected = onCitySelected
                )
            }
        }

        // 定位城市区域
        item(key = "location_city") {
            // This item is emitted unconditionally, which is why getCurrentVisibleAlphabet always
            // counts one slot for it.
            LocationCitySection(
                locationCity = locationCity,
                onLocationCityClick = onLocationCityClick,
                onRetryLocation = onRetryLocation,
                isLocating = isLocating
            )
        }

        // 热门城市区域
        if (searchQuery.isBlank() && hotCities.isNotEmpty()) {
            // Hot cities are hidden while searching. The alphabet calculation only runs with a
            // blank query, so its hot-city slot still matches the list.
            item(key = "hot_cities") {
                HotCitiesSection(
                    hotCities = hotCities,
                    onCitySelected = onCitySelected
                )
            }
        }

        // 城市列表
        if (searchQuery.isNotBlank()) {
            // 搜索结果视图（直接显示过滤后的结果，不分组）
            val searchResults = groupedCities.values.flatten()
            // The flattened results follow the map's own iteration order, unlike the grouped view,
            // which sorts the letters. An empty map lands in the no-results branch.
            if (searchResults.isNotEmpty()) {
                item(key = "search_results_title") {
                    SectionTitle(title = "搜索结果")
                }

                // The "search_" prefix keeps these keys separate from the grouped keys. City ids
                // must still be unique across all groups, because LazyColumn rejects duplicate
                // keys.
                items(
                    items = searchResults,
                    key = { "search_${it.id}" }
                ) { city ->
                    CityListItem(
                        city = city,
                        onCitySelected = onCitySelected
                    )
                }
            } else {
                // Shown only when the query is non-blank and no group holds any city.
                item(key = "no_results") {
                    NoResultsContent()
                }
            }
        } else {
            // 字母分组视图
            groupedCities.keys.sorted().forEach { letter ->
                val cities = groupedCities[letter] ?: emptyList()
                // Empty groups emit neither a header nor rows. getCurrentVisibleAlphabet skips
                // them the same way, which keeps the index arithmetic aligned.
                if (cities.isNotEmpty()) {
                    // 字母标题（使用stickyHeader）
                    stickyHeader(key = "alphabet_header_$letter") {
                        // Including the letter in the header and row keys lets the same city id
                        // appear under two letters without a key clash.
                        AlphabetStickyHeader(letter = letter)
                    }

                    // 该字母下的城市
                    items(
                        items = cities,
                        key = { "city_${letter}_${it.id}" }
                    ) { city ->
                        CityListItem(
                            city = city,
                            onCitySelected = onCitySelected
                        )
                    }
                }
            }
        }
    }
}

/**
 * 当前城市区域
 */
@Composable
private fun CurrentCitySection(
    city: CityItemData,
    onCitySelected: (CityItemData) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "当前选择",
            color = Color(0xFF1890FF),
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.padding(bottom = 8.dp)
        )
        CurrentCityCard(city, onCitySelected)
    }
}

/**
 * 定位城市区域
 */
@Composable
private fun LocationCitySection(
    locationCity: CityItemData?,
    onLocationCityClick: (CityItemData) -> Unit,
    onRetryLocation: () -> Unit,
    isLocating: Boolean = false,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "定位城市",
            modifier = Modifier.padding(bottom = 8.dp),
            color = Color(0xFF1890FF),
            style = MaterialTheme.typography.titleSmall
        )

        // 定位卡片
        if (isLocating) {
            // isLocating takes precedence over an existing locationCity, so a previous result is
            // replaced by the locating card while a new fix is in progress.
            LocatingCard()
        } else if (locationCity != null) {
            LocationCityCard(locationCity, onLocationCityClick)
        } else {
            // Reached only when not locating and no city was resolved, so the user always has a
            // way to trigger another attempt.
            RetryLocationCard(onRetryLocation)
        }
    }
}

/**
 * 热门城市区域
 */
@Composable
private fun HotCitiesSection(
    hotCities: List<CityItemData>,
    onCitySelected: (CityItemData) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "热门城市",
            modifier = Modifier.padding(bottom = 12.dp),
            color = Color(0xFF1890FF),
            style = MaterialTheme.typography.titleSmall
        )

        HotCitiesGrid(
            cities = hotCities,
            onCitySelected = onCitySelected
        )
    }
}

/**
 * 区域标题
 */
@Composable
private fun SectionTitle(
    title: String,
    modifier: Modifier = Modifier
) {
    Text(
        text = title,
        color = Color(0xFF1890FF),
        style = MaterialTheme.typography.titleSmall,
        modifier = modifier.padding(horizontal = 16.dp, vertical = 12.dp)
    )
}

/**
 * 字母标题
 */
@Composable
private fun AlphabetHeader(
    letter: String,
    modifier: Modifier = Modifier
) {
    Text(
        text = letter,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleMedium.copy(
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        ),
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
    )
}

/**
 * 字母标题 (用于stickyHeader，固定在顶部)
 */
@Composable
private fun AlphabetStickyHeader(
    letter: String,
    modifier: Modifier = Modifier
) {
    // The 0.95-alpha white background keeps rows scrolling beneath the pinned header mostly
    // hidden, while the blue letter stays readable on it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(
                // 半透明白色背景
                Color.White.copy(alpha = 0.95f)
            )
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = androidx.compose.ui.Alignment.TopStart
    ) {
        Text(
            text = letter,
            color = Color(0xFF1890FF), // 使用蓝色，确保在白色背景上可见
            style = MaterialTheme.typography.titleMedium.copy(
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        )
    }
}

/**
 * 无结果内容
 */
@Composable
private fun NoResultsContent(
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "未找到相关城市",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "请尝试其他关键词",
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * 计算当前滚动位置对应的字母索引
 */
private fun getCurrentVisibleAlphabet(
    listState: LazyListState,
    groupedCities: Map<String, List<CityItemData>>,
    selectedCity: CityItemData?,
    hasLocationSection: Boolean = true,
    hotCities: List<CityItemData>
): String? {
    // Example with a selected city and non-empty hot cities: the offset becomes 3, and indices 0
    // to 2 return null. With group A holding 2 cities and group B holding 3, A's header is at 3
    // and its cities at 4–5, and B's header is at 6 and its cities at 7–9. Index 5 gives "A", 7
    // gives "B", and 10 gives null.
    val firstVisibleItemIndex = listState.firstVisibleItemIndex

        // 计算偏移量：当前城市 + 定位城市 + 热门城市
        var offset = 0
        // The current-selection item, when present, is always index 0 and has no letter.
        if (selectedCity != null) {
            offset++ // 当前城市占一个位置
            if (firstVisibleItemIndex == 0) return null
        }
        // The location item sits at offset - 1, right after the optional selection item.
        offset++ // 定位城市始终占一个位置
        if (firstVisibleItemIndex == offset - 1) return null
        // This mirrors the list's hot-city item. The list also requires a blank query, but the
        // caller only invokes this function when the query is blank.
        if (hotCities.isNotEmpty()) {
            offset++ // 热门城市占一个位置
            if (firstVisibleItemIndex == offset - 1) return null
        }

        // 每个字母分组占用：标题 + 城市列表
        var currentOffset = offset

        // The letters must be walked in the same sorted order as the list, or the computed header
        // positions drift from the real ones.
        groupedCities.keys.sorted().forEach { letter ->
            val cities = groupedCities[letter] ?: emptyList()
            // Empty groups take no slots here, matching the list, which emits nothing for them.
            if (cities.isNotEmpty()) {
                // 当前字母的标题位置
                val headerPosition = currentOffset
                currentOffset++

                // 当前字母的城市范围
                val startCityPosition = currentOffset
                // For a group of n cities, the last row sits n - 1 positions after the first row.
                val endCityPosition = startCityPosition + cities.size - 1

                // 检查当前字母（含标题）是否包含滚动位置
                if (firstVisibleItemIndex >= headerPosition && firstVisibleItemIndex <= endCityPosition) {
                    // The range is inclusive from the header to the last city, so a sticky header
                    // at the top reports its own letter.
                    return letter
                }

                // 移动到下一个字母
                currentOffset += cities.size
            }
        }

        // Reached when the first visible index lies beyond every group, or when there are no
        // non-empty groups.
        return null
}
