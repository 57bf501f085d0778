/*
 * Builds the city picker screen by collecting list, search, selection and location flows from
 * CitySelectionViewModel and a LocationViewModel, then rendering a skeleton, the city list or an
 * error view depending on the cities Resource. On first entry it starts a single high-accuracy
 * location request if location permission is already granted. A valid fix becomes a located
 * CityItemData that is pushed to the view model, stops location and is broadcast on AppEventBus.
 * Tapping that located city resolves it against the server list through findMatchingCityFromList
 * before it is selected. The alphabet sidebar, shown only for a loaded list with no search,
 * scrolls the shared LazyListState to an index that calculateSimpleAlphabetIndex derives from the
 * same grouped cities, hot cities and selection the list receives.
 */
package com.evdanex.roadtravel.ui.activities.city

import android.Manifest
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evdanex.roadtravel.basiclibrary.location.compose.EnhancedLocationPermissionRequester
import com.evdanex.roadtravel.basiclibrary.location.config.LocationConfig
import com.evdanex.roadtravel.basiclibrary.location.viewmodel.LocationViewModel
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.state.Resource
import com.evdanex.roadtravel.basiclibrary.permission.utils.PermissionChecker
import com.evdanex.roadtravel.common.events.AppEvent
import com.evdanex.roadtravel.common.events.AppEventBus
import com.evdanex.roadtravel.ui.activities.city.components.AlphabetSidebar
import com.evdanex.roadtravel.ui.activities.city.components.CitySelectionContent
import com.evdanex.roadtravel.ui.activities.city.models.CitiesResponseData
import com.evdanex.roadtravel.ui.activities.city.models.CityItemData
import com.evdanex.roadtravel.ui.activities.city.viewmodel.CitySelectionViewModel
import com.evdanex.roadtravel.ui.components.skeleton.AutoSkeletonScreen
import com.evdanex.roadtravel.ui.components.skeleton.SkeletonConfig
import com.evdanex.roadtravel.ui.components.titlebar.TitleBar
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 定位结果不带城市名时定位卡片显示的名字 */
private const val UNKNOWN_CITY_NAME = "未知城市"

/**
 * 城市选择页面入口
 * 
 * 功能：
 * - 显示城市列表（已选择、热门、分组城市）
 * - 字母索引快速定位
 * - 搜索功能
 * - 定位功能
 */
@Composable
fun CitySelectionScreen(
    viewModel: CitySelectionViewModel,
    onCitySelected: (CityItemData) -> Unit,
    onBackPressed: () -> Unit
) {
    // 定位服务状态管理
    val locationViewModel: LocationViewModel = viewModel()
    // The context is read here during composition so the one-time permission check below can use
    // it inside the effect.
    val context = LocalContext.current
    
    // 收集定位状态（在LaunchedEffect外部）
    val locationData by locationViewModel.locationData.collectAsStateWithLifecycle()
    val locationState by locationViewModel.locationState.collectAsStateWithLifecycle()
    // isLocating is passed to the list even while the skeleton shows, so the location area can
    // reflect an ongoing request in both states.
    val isLocating by locationViewModel.isLocating.collectAsStateWithLifecycle()
    
    // 权限状态
    val permissionRetryState = remember { mutableStateOf(false) }
    // The MutableState object is kept separately from this delegate because the permission
    // requester at the bottom needs the state itself, not just its value, so it can read and write
    // the retry flag.
    var permissionRetry by permissionRetryState
    // This flag is set before the permission check, so the auto-location block runs at most once
    // while this remembered state lives.
    var hasTriedAutoLocation by remember { mutableStateOf(false) }
    
    // 收集ViewModel状态
    val citiesState by viewModel.citiesState.collectAsStateWithLifecycle()
    val searchQuery by viewModel.searchQuery.collectAsStateWithLifecycle()
    val groupedCities by viewModel.groupedCities.collectAsStateWithLifecycle()
    val hotCities by viewModel.hotCities.collectAsStateWithLifecycle()
    val selectedCity by viewModel.selectedCity.collectAsStateWithLifecycle()
    val locationCity by viewModel.locationCity.collectAsStateWithLifecycle()
    val alphabetList by viewModel.alphabetList.collectAsStateWithLifecycle()
    
    // 滚动状态
    val listState = rememberLazyListState()
    // Sidebar taps launch their scrolls in this scope, so a scroll in flight is cancelled when the
    // screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    
    // 页面级当前字母管理
    var currentSection by remember { mutableStateOf<String?>(null) }
    
    // 获取系统导航栏高度
    val density = LocalDensity.current
    // The bottom navigation-bar inset arrives in pixels and is converted to dp, then applied as
    // bottom padding on the root column so the list does not sit under the system bar.
    val navigationBarHeight = with(density) { WindowInsets.navigationBars.getBottom(density).toDp() }
    
    // 自动定位逻辑
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) starts once per entry into composition, and the remembered flag
        // adds a second guard against repeating the attempt.
        if (!hasTriedAutoLocation) {
            hasTriedAutoLocation = true
            // 检查权限并开始自动定位
            val hasPermission = PermissionChecker.arePermissionsGranted(
                context,
                listOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
            // Without permission nothing is requested here; location then only starts from the
            // requester's onGranted callback or a retry.
            if (hasPermission) {
                LogManager.d("CitySelectionScreen", "检测到定位权限，开始自动定位")
                try {
                    // The service is initialized before startLocation, in the same order onGranted
                    // uses; any exception is only logged, so the page still shows the city list
                    // without a located city.
                    locationViewModel.initializeLocationService()
                    val config = LocationConfig.singleHighAccuracy()
                    locationViewModel.startLocation(config)
                } catch (e: Exception) {
                    LogManager.e("CitySelectionScreen", "自动定位失败", e)
                }
            } else {
                LogManager.d("CitySelectionScreen", "无定位权限，跳过自动定位")
            }
        }
    }
    
    // 数据加载完成后自动滚动到顶部（确保选中状态和定位区域在正确位置）
    LaunchedEffect(citiesState, selectedCity, locationCity) {
        // The scroll runs only once the list has loaded and there is a selected or located city to
        // reveal; because the effect is keyed on all three values, each change to any of them
        // restarts it and cancels a pending scroll.
        if (citiesState is Resource.Success && (selectedCity != null || locationCity != null)) {
            try {
                // 滚动到顶部，确保已选择和定位区域可见
                try {
                    // 等待数据加载完成和UI重组
                    delay(50)
                    // If animateScrollToItem throws anything other than cancellation, the next
                    // branch falls back to an instant scrollToItem, and the outer catch logs a
                    // failure of that fallback.
                    listState.animateScrollToItem(0)
                    LogManager.d("CitySelectionScreen", "数据加载完成，自动滚动到顶部")
                } catch (e: CancellationException) {
                    // A letter or section tap cancels this scroll; it must not be undone.
                    throw e
                } catch (e: Exception) {
                    listState.scrollToItem(0)
                    LogManager.d("CitySelectionScreen", "动画滚动失败，使用普通滚动")
                }
            } catch (e: Exception) {
                LogManager.e("CitySelectionScreen", "滚动到顶部失败", e)
            }
        }
    }
    
    // 处理定位成功
    LaunchedEffect(locationData) {
        // The effect re-runs for each new locationData value, and null or invalid data is ignored
        // without clearing an earlier located city.
        locationData?.let { data ->
            if (data.isValid()) {
                // The name falls back from city to district to province, then to
                // UNKNOWN_CITY_NAME. For example, a fix with a null city but a known district is
                // shown under the district name. Only the unknown placeholder later allows a
                // coordinate-based match.
                val cityName = data.city ?: data.district ?: data.province ?: UNKNOWN_CITY_NAME
                LogManager.d("CitySelectionScreen", "定位成功，城市：$cityName")
                
                // 转换为CityItemData
                val locationCityData = CityItemData(
                    id = 0,
                    name = cityName,
                    pinyin = cityName.lowercase(),
                    lng = data.longitude,
                    lat = data.latitude,
                    province = data.province ?: ""
                )
                // The located item carries id 0 and a lowercased name as pinyin, not a server
                // record; it is swapped for a server entry only when the user taps it.
                viewModel.updateLocationCity(locationCityData)
                
                // 定位成功后停止定位服务
                locationViewModel.stopLocation()
                // Location is stopped after the first valid fix, so one request yields one located
                // city unless a retry starts it again.
                LogManager.d("CitySelectionScreen", "定位成功，已停止定位服务")
                
                // 发送定位成功事件
                try {
                    // A failure to send the event is caught and logged, so it cannot undo the
                    // located city already stored in the view model.
                    AppEventBus.sendEvent(
                        AppEvent.LocationSuccess(
                            cityName = cityName,
                            latitude = data.latitude,
                            longitude = data.longitude,
                            source = "CitySelection"
                        )
                    )
                    LogManager.d("CitySelectionScreen", "已发送定位成功事件")
                } catch (e: Exception) {
                    LogManager.e("CitySelectionScreen", "发送定位成功事件失败", e)
                }
            }
        }
    }
    
    // 处理定位错误
    LaunchedEffect(locationState) {
        // Location errors are only logged here; nothing on this screen shows them to the user.
        locationState.error?.let { error ->
            val errorMessage = error.message ?: "定位失败"
            LogManager.e("CitySelectionScreen", "定位失败：$errorMessage")
        }
    }
    
    // 主要内容区域 - 包含固定头部和内容区域
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Transparent)
            .padding(bottom = navigationBarHeight), // 为底部导航栏留出空间
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 1. 固定头部TitleBar
        TitleBar(
            title = "城市选择",
            leftIcon = Icons.AutoMirrored.Filled.ArrowBack,
            onLeftIconClick = onBackPressed, // 使用传入的返回处理逻辑
            containerColor = Color.Transparent,
            statusBarInset = true
        )
        
        // 2. 搜索框
        SearchBar(
            searchQuery = searchQuery,
            onSearchChange = { query ->
                viewModel.updateSearchQuery(query)
            },
            onClearSearch = {
                viewModel.clearSearch()
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
        )
        
        // 3. 主要内容区域 - 撑开剩余空间，侧边索引条浮动在其上
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // The local val lets the Error branch read state.message through a smart cast; Loading
            // renders the real list layout fed with empty data under a skeleton, with inert
            // callbacks.
            when (val state = citiesState) {
                is Resource.Loading -> {
                    AutoSkeletonScreen(
                        isLoading = true,
                        config = SkeletonConfig(
                            cornerRadius = 8.dp
                        )
                    ) {
                        CitySelectionContent(
                            searchQuery = "",
                            groupedCities = emptyMap(),
                            hotCities = emptyList(),
                            selectedCity = null,
                            locationCity = null,
                            listState = listState,
                            onCitySelected = { /* 空实现 */ },
                            onLocationCityClick = { /* 空实现 */ },
                            onRetryLocation = { /* 空实现 */ },
                            isLocating = isLocating
                        )
                    }
                }
                
                is Resource.Success -> {
                    CitySelectionContent(
                        searchQuery = searchQuery,
                        groupedCities = groupedCities,
                        hotCities = hotCities,
                        selectedCity = selectedCity,
                        locationCity = locationCity,
                        listState = listState,
                        onCitySelected = { city ->
                            // 在视图层处理事件，更新ViewModel状态
                            viewModel.selectCity(city)
                            onCitySelected(city)
                        },
                        onLocationCityClick = { city ->
                            // 在服务器城市列表中查找与定位城市匹配的数据
                            val matchedCity = findMatchingCityFromList(city, (citiesState as Resource.Success).data)
                            if (matchedCity != null) {
                                // A server match replaces the located item, so the selection
                                // passed to the view model and the caller carries the server id
                                // instead of 0.
                                LogManager.d("CitySelectionScreen", "找到匹配的城市数据: ${matchedCity.name} (ID: ${matchedCity.id})")
                                // 在视图层处理事件，更新ViewModel状态
                                viewModel.selectCity(matchedCity)
                                onCitySelected(matchedCity)
                            } else {
                                // With no match, the raw located item with id 0 is selected and
                                // passed on unchanged.
                                LogManager.w("CitySelectionScreen", "未找到匹配的城市数据，使用原始定位城市: ${city.name}")
                                // 在视图层处理事件，更新ViewModel状态
                                viewModel.selectCity(city)
                                onCitySelected(city)
                            }
                        },
                        onRetryLocation = {
                            // 在视图层处理事件
                            viewModel.retryLocation()
                            permissionRetry = true
                        },
                        isLocating = isLocating,
                        onCurrentAlphabetChanged = { section ->
                            // 接收页面级滚动监听的字母更新
                            currentSection = section
                        }
                    )
                }
                
                is Resource.Error -> {
                    ErrorContent(
                        message = state.message,
                        onRetry = {
                            viewModel.refreshCities()
                        }
                    )
                }
            }
            
            // 4. 侧边字母索引条（叠加在主内容之上）
            // 仅在 Success 且未搜索时显示
            if (citiesState is Resource.Success && searchQuery.isBlank()) {
                // The sidebar flags mirror the sections the list is given: current only with a
                // selected city, hot only with hot cities, and location always.
                AlphabetSidebar(
                    alphabetList = alphabetList,
                    currentVisibleAlphabet = currentSection,
                    showCurrent = selectedCity != null,
                    showLocation = true, // 总是显示定位区域
                    showHot = hotCities.isNotEmpty(),
                    onAlphabetClick = { alphabet ->
                        // 字母点击由页面统一处理滚动逻辑
                        coroutineScope.launch {
                            // The index is computed from the values captured at tap time, so it
                            // matches the list that was rendered when the tap happened.
                            val targetIndex = calculateSimpleAlphabetIndex(
                                groupedCities = groupedCities,
                                targetAlphabet = alphabet,
                                selectedCity = selectedCity,
                                hotCities = hotCities
                            )
                            // A result of -1 means the letter is not a key of groupedCities, and
                            // the tap then leaves the list where it is.
                            if (targetIndex >= 0) {
                                listState.animateScrollToItem(targetIndex)
                            }
                        }
                    },
                    onLetterClick = { section ->
                        // 特殊项（当前、定位、热门）点击滚动处理
                        coroutineScope.launch {
                            // Special entries such as current, location and hot are scrolled
                            // through scrollToSectionIndex instead of the letter index.
                            scrollToSectionIndex(section, listState, selectedCity)
                        }
                    },
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                )
            }
        }
        
        // 定位权限启动器
        EnhancedLocationPermissionRequester(
            onResult = { result ->
                LogManager.d("CitySelectionScreen", "位置权限申请结果: $result")
            },
            onGranted = {
                LogManager.d("CitySelectionScreen", "位置权限已授予，开始单次定位")
                locationViewModel.initializeLocationService()
                val locationConfig = LocationConfig.singleHighAccuracy()
                locationViewModel.startLocation(locationConfig)
            }
        ) { permissionState ->
            // 监听重试标志
            LaunchedEffect(permissionRetry) {
                // The effect restarts only when permissionRetry changes value, so setting it to
                // true again while it is already true does not relaunch the retry unless the
                // shared state has been reset in between.
                permissionState.retryLocationPermission(permissionRetryState)
            }
        }
    }
}

/**
 * 搜索框组件
 */
@Composable
private fun SearchBar(
    searchQuery: String,
    onSearchChange: (String) -> Unit,
    onClearSearch: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The field has no text state of its own; every edit goes to onSearchChange, and the shown
    // text is whatever searchQuery the view model emits back.
    OutlinedTextField(
        value = searchQuery,
        onValueChange = onSearchChange,
        modifier = modifier,
        placeholder = {
            Text("搜索城市")
        },
        leadingIcon = {
            Icon(Icons.Filled.Search, contentDescription = null)
        },
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = Color(0xFF1890FF),
            unfocusedBorderColor = Color(0xFF1890FF).copy(alpha = 0.5f)
        ),
        singleLine = true,
        shape = RoundedCornerShape(36.dp),
        trailingIcon = {
            if (searchQuery.isNotBlank()) {
                // The clear button appears only for a non-blank query, and whitespace alone counts
                // as blank, matching the sidebar's isBlank check.
                IconButton(onClick = onClearSearch) {
                    Text("✕")
                }
            }
        }
    )
}

/**
 * 错误内容组件
 */
@Composable
private fun ErrorContent(
    message: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The error view is a centered message with one retry button, which the screen wires to
    // refreshCities.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = message,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.error
        )
        
        Spacer(modifier = Modifier.height(16.dp))
        
        Button(onClick = onRetry) {
            Text("重试")
        }
    }
}

/**
 * 计算字母对应的索引位置
 * 使用简单的累加计算，避免复杂的索引计算
 * 
 * 列表结构说明：
 * 1. 已选择城市
 * 2. 热门城市
 * 3. 定位城市区域
 * 4. 字母分组城市 (Header + Items)
 */
internal fun calculateSimpleAlphabetIndex(
    groupedCities: Map<String, List<CityItemData>>,
    targetAlphabet: String,
    selectedCity: CityItemData?,
    hasLocationSection: Boolean = true,
    hotCities: List<CityItemData>
): Int {
    // The index counts list items before the letter groups: one for the selected city, one for the
    // hot block, and one for the location area. For example, with a selected city, non-empty hot
    // cities and groups A with 2 cities and B with 3, a tap on B returns 3 + (1 + 2) = 6.
    var currentIndex = 0
    
    // 快速计算已选择城市和热门城市的索引
    if (selectedCity != null) currentIndex++
    if (hotCities.isNotEmpty()) currentIndex++
    
    // 定位城市区域
    currentIndex++
    
    // 检查目标字母是否在分组中
    for (alphabet in groupedCities.keys.sorted()) {
        // Keys are walked in sorted order, and the target's header index is returned as soon as it
        // is reached, before that group's own items are counted.
        if (alphabet == targetAlphabet) {
            // 找到目标字母，直接返回当前索引（字母header的索引）
            return currentIndex
        }
        
        // Empty groups add nothing, which assumes the list renders no header for them.
        val cities = groupedCities[alphabet] ?: emptyList()
        if (cities.isNotEmpty()) {
            // 跳过这个字母组的header
            currentIndex++
            
            // 跳过这个字母组的城市列表items
            currentIndex += cities.size
        }
    }
    
    // -1 is returned when the letter is not a key; the caller treats a negative value as "do not
    // scroll".
    return -1 // 未找到
}

/**
 * 从服务器返回的城市列表中查找匹配的城市数据
 * 
 * @param locationCity 定位得到的城市数据
 * @param citiesData 服务器返回的城市列表数据
 * @return 匹配的城市数据，如果找不到则返回 null
 */
private fun findMatchingCityFromList(
    locationCity: CityItemData,
    citiesData: CitiesResponseData
): CityItemData? {
    // Matching tries, in order, hot cities by exact name, the full list by exact name, a fuzzy
    // name match on the full list, and finally the nearest coordinate for an unnamed fix. The
    // first hit wins.
    val cityName = locationCity.name
    
    // 优先在热门城市中查找
    val hotCityMatch = citiesData.hots.find { it.name == cityName }
    // Hot cities are checked first, so a hot entry is returned even when the full list has an
    // entry with the same name.
    if (hotCityMatch != null) {
        LogManager.d("CitySelectionScreen", "在热门城市中找到匹配: ${hotCityMatch.name} (ID: ${hotCityMatch.id})")
        return hotCityMatch
    }
    
    // 在城市列表中查找精确匹配
    val exactMatch = citiesData.list.find { it.name == cityName }
    if (exactMatch != null) {
        LogManager.d("CitySelectionScreen", "在城市列表中找到精确匹配: ${exactMatch.name} (ID: ${exactMatch.id})")
        return exactMatch
    }
    
    // 尝试模糊匹配（去掉"市"字后缀）
    val cleanCityName = cityName.removeSuffix("市")
    // Each side has the suffix stripped and is checked for containment both ways. For example, a
    // located "AB市" becomes "AB" and matches a list item "AB区", while a list item "A" also matches
    // because "AB" contains it. The first such item in list order is returned.
    val fuzzyMatch = citiesData.list.find { 
        it.name.contains(cleanCityName) || cleanCityName.contains(it.name.removeSuffix("市"))
    }
    if (fuzzyMatch != null) {
        LogManager.d("CitySelectionScreen", "找到模糊匹配: ${fuzzyMatch.name} (ID: ${fuzzyMatch.id}) for $cityName")
        return fuzzyMatch
    }
    
    // 定位结果不带城市名时，取坐标最近的城市；带名而列表里没有的城市不按坐标替换
    val nearest = if (cityName != UNKNOWN_CITY_NAME) null else citiesData.list.minByOrNull {
        (it.lat - locationCity.lat) * (it.lat - locationCity.lat) + (it.lng - locationCity.lng) * (it.lng - locationCity.lng)
    }
    if (nearest != null) {
        LogManager.d("CitySelectionScreen", "按坐标匹配到最近的城市: ${nearest.name} (ID: ${nearest.id}) for $cityName")
        return nearest
    }

    // Returning null makes the caller select the raw located city.
    LogManager.w("CitySelectionScreen", "未找到匹配的城市数据: $cityName")
    return null
}
