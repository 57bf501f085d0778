package com.evdanex.roadtravel.ui.fragments.home

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.evdanex.roadtravel.basiclibrary.auth.wechat.WeChatUserManager
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreManager
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository
import com.evdanex.roadtravel.basiclibrary.datastore.model.CommonPreferenceKeys
import com.evdanex.roadtravel.basiclibrary.location.config.LocationConfig
import com.evdanex.roadtravel.basiclibrary.location.model.LocationData
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.base.BaseViewModel
import com.evdanex.roadtravel.basiclibrary.mvvm.extensions.safeLaunch
import com.evdanex.roadtravel.basiclibrary.mvvm.state.UiState
import com.evdanex.roadtravel.basiclibrary.network.ApiService
import com.evdanex.roadtravel.basiclibrary.network.NetworkManager
import com.evdanex.roadtravel.common.events.AppEvent
import com.evdanex.roadtravel.common.events.AppEventBus
import com.evdanex.roadtravel.data.repository.FavoriteRepository
import com.evdanex.roadtravel.ui.fragments.home.models.PlanItem
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.withContext

/**
 * 首页ViewModel
 *
 * 使用UiState统一管理所有UI状态
 */
class HomeViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val favoriteRepository: FavoriteRepository
) : BaseViewModel<UiState<HomeUiState>>() {

    companion object {
        const val TAG = "HomeViewModel %s"
    }

    /**
     * This flag is separate from HomeUiState.isDataInitialized. Only markDataAsInitialized sets
     * it, and initializeHome does not touch it, so shouldInitializeData stays true until the
     * caller marks it.
     */
    private var isDataInitialized = false
    private val apiService: ApiService = NetworkManager.getApiService(context)
    private val weChatUserManager = WeChatUserManager.getInstance()
    private val dataStoreRepository: DataStoreRepository = DataStoreRepository.getInstance()

    /**
     * The DataStore flow is collected only while someone subscribes, and for 5000 ms after the
     * last subscriber leaves, so a short gap such as a configuration change does not restart it.
     * The value is "" until the first emission arrives.
     */
    val conversationId: StateFlow<String> =  dataStoreRepository.conversionIDFlow
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = ""
        )

    /**
     * The state starts as Success, so the "is UiState.Success" branches below are taken from the
     * start. The else branches only run if some other state was set meanwhile.
     */
    override fun createInitialState(): UiState<HomeUiState> {
        return UiState.Success(HomeUiState())
    }

    /**
     * Each call launches its own coroutine, so none of them waits for the others. The order here
     * does not fix the order in which their state updates land.
     */
    init {
        LogManager.d(TAG, "HomeViewModel启动")
        initializeHome()
        observeFavoriteEvents()
        getLastConversionId()
    }
    /**
     * 初始化首页
     * 在 ViewModel 初始化时触发
     */
    private fun initializeHome() {
        safeLaunch {
            updateState { currentState ->
                when (currentState) {
                    is UiState.Success -> {
                        UiState.Success(
                            currentState.data.copy(
                                debugInfo = "首页初始化完成",
                                isDataInitialized = true
                            )
                        )
                    }
                    else -> {
                        // A non-Success state is replaced by a fresh HomeUiState that carries only
                        // these fields, so any earlier city, plans or home data is dropped. The
                        // same pattern repeats in the methods below.
                        UiState.Success(
                            HomeUiState(
                                debugInfo = "首页初始化完成",
                                isDataInitialized = true
                            )
                        )
                    }
                }
            }
            LogManager.d(TAG, "首页初始化完成")
        }
    }
    /**
     * 获取最近一次的对话id，并写入状态
     */
    fun getLastConversionId() {
        safeLaunch {

            // This is read once. Later DataStore changes reach HomeUiState.conversationId only
            // through setConversationId, while the conversationId StateFlow tracks them on its
            // own.
            val latestConversationId = dataStoreRepository.getConversionID()

            updateState { currentState ->
                when (currentState) {
                    is UiState.Success -> {
                        UiState.Success(
                            currentState.data.copy(
                                debugInfo = "获取最近一次的对话id: $latestConversationId",
                                conversationId = latestConversationId
                            )
                        )
                    }
                    else -> {
                        UiState.Success(
                            HomeUiState(
                                debugInfo = "获取最近一次的对话id: $latestConversationId",
                                conversationId = latestConversationId
                            )
                        )
                    }
                }
            }
            LogManager.d(TAG, "获取到最近一次的对话id: $latestConversationId")
        }
    }
    /**
     * 设置对话ID
     * 保存到 DataStore 并写入状态
     */
    fun setConversationId(id: String) {
        safeLaunch {
            // The state is updated only after the DataStore write returns. If the write throws,
            // the UI keeps the old id.
            dataStoreRepository.setConversionID(id)
            updateState { currentState ->
                when (currentState) {
                    is UiState.Success -> {
                        UiState.Success(
                            currentState.data.copy(
                                debugInfo = "设置对话ID: $id",
                                conversationId = id

                            )
                        )
                    }
                    else -> {
                        UiState.Success(
                            HomeUiState(
                                debugInfo = "设置对话ID: $id",
                                conversationId = id

                            )
                        )
                    }
                }
            }
            LogManager.d(TAG, "设置对话ID: $id")
        }
    }


    /**
     * 获取当前对话ID
     */
    fun getCurrentConversationId(): String {
        // This reads the StateFlow, not HomeUiState. Before the first emission, or if it was never
        // subscribed, it returns "", even when the state already holds an id.
        return conversationId.value
    }

    /**
     * 观察收藏事件总线
     * 在 ViewModel 初始化时触发
     */
    private fun observeFavoriteEvents() {
        safeLaunch {
            // Collection never ends by itself. It runs until viewModelScope is cancelled, so this
            // coroutine lives as long as the ViewModel.
            AppEventBus.events.collect { event ->
                when (event) {
                    is AppEvent.FavoriteStatusChanged -> {
                        LogManager.d(TAG, "首页收到收藏事件: 计划ID=${event.planItem.planId}, 收藏状态=${event.isFavorited}, 新planId=${event.newPlanId}")

                        // 更新首页的plans数据中对应项的收藏状态
                        updatePlanFavoriteStatus(event.planItem, event.isFavorited, event.newPlanId)
                    }
                    is AppEvent.LoginStateChanged -> {
                        LogManager.d(TAG, "首页收到登录状态变化事件")
                    }
                    else -> {
                        // 其他事件暂时忽略
                    }
                }
            }
        }
    }

    /**
     * 检查是否需要初始化数据
     */
    fun shouldInitializeData(): Boolean {
        return !isDataInitialized

    }

    /**
     * 标记数据已初始化
     */
    fun markDataAsInitialized() {
        isDataInitialized = true

        LogManager.d(TAG, "数据初始化标志已设置")
    }

    /**
     * 定位结果处理
     */
    fun handleLocationResult(location: LocationData) {
        safeLaunch {
            handleLocationResultBlock(
                locationData = location,
                viewModel = this@HomeViewModel
            )
        }
    }

    /**
     * 定位成功处理
     */
    private fun handleLocationSuccess(location: LocationData) {
        // 城市名缺失时依次回退到区县名、默认值
        val city = location.city ?: location.district ?: "未知城市"
        updateState { currentState ->
            when (currentState) {
                is UiState.Success -> {
                    UiState.Success(
                        currentState.data.copy(
                            debugInfo = "定位成功: $city",
                            city = city,
                            latitude = location.latitude,
                            longitude = location.longitude
                        )
                    )
                }
                else -> {
                    UiState.Success(
                        HomeUiState(
                            debugInfo = "定位成功: $city",
                            city = city,
                            latitude = location.latitude,
                            longitude = location.longitude
                        )
                    )
                }
            }
        }
        LogManager.d(TAG, "定位成功: $city")
    }
    /**
     * 定位失败处理（字符串版本）
     */
    fun handleLocationError(error: String) {
        updateState { currentState ->
            when (currentState) {
                is UiState.Success -> {
                    UiState.Success(
                        currentState.data.copy(
                            debugInfo = "定位失败: $error"
                        )
                    )
                }
                else -> {
                    UiState.Success(
                        HomeUiState(
                            debugInfo = "定位失败: $error"
                        )
                    )
                }
            }
        }
        showError("定位失败: $error")
        LogManager.e(TAG, "定位失败: $error")
    }

    /**
     * 定位失败处理（异常版本）
     */
    fun handleLocationError(exception: Exception) {
        // An exception without a message still produces a readable error text through this
        // fallback.
        val errorMessage = exception.message ?: "未知定位错误"
        handleLocationError(errorMessage)
    }

    /**
     * 获取定位配置
     */
    fun getLocationConfig(): LocationConfig {
        // A new config is built on every call. Callers should not rely on getting the same
        // instance back.
        return LocationConfig.singleHighAccuracy()
    }

    /**
     * 刷新功能
     */
    fun refresh() {
        safeLaunch {
            // The finally block resets loading even if the delay is cancelled or the update
            // throws, so the loading indicator cannot stay on.
            loading = true
            try {
                delay(1000)
                updateState { currentState ->
                    when (currentState) {
                        is UiState.Success -> {
                            UiState.Success(
                                currentState.data.copy(
                                    debugInfo = "页面刷新完成"
                                )
                            )
                        }
                        else -> {
                            UiState.Success(
                                HomeUiState(
                                    debugInfo = "页面刷新完成"
                                )
                            )
                        }
                    }
                }
                showToast("刷新完成")
            LogManager.d(TAG, "页面刷新完成")
            } finally {
                loading = false
            }
        }
    }

    /**
     * 获取当前位置，经纬度未知时返回 null
     */
    fun getCurrentLocation(): Pair<Double, Double>? {
        return when (val currentState = currentState) {
            is UiState.Success -> {
                val data = currentState.data
                // Both coordinates must be non-zero. A real position with latitude 0.0 or
                // longitude 0.0 is therefore reported as null, just like an unset one.
                if (data.latitude != 0.0 && data.longitude != 0.0) {
                    Pair(data.latitude, data.longitude)
                } else null
            }
            else -> null
        }
    }

    /**
     * 加载初始城市名称（从DataStore中加载）
     */
    fun loadInitCityName() {
        safeLaunch {
            try {
                // 从CommonPreferenceKeys中加载选择的城市名称
                // 如果没有选择，则使用初始化城市名称
                val cityName = DataStoreManager.getValue(CommonPreferenceKeys.SELECTED_CITY_NAME) as String
                // A blank selection falls back to the initial zone name. That fallback is not
                // checked for blank, so an empty init name is written to city as is.
                val finalCityName = if (cityName.isBlank()) {
                    val initCityName = dataStoreRepository.getInitZoneName() as String
                    LogManager.d(TAG, "使用初始化城市: $initCityName")
                    initCityName
                } else {
                    LogManager.d(TAG, "使用选择的城市: $cityName")
                    cityName
                }

                updateState { currentState ->
                    when (currentState) {
                        is UiState.Success -> {
                            UiState.Success(
                                currentState.data.copy(
                                    debugInfo = "加载城市: $finalCityName",
                                    city = finalCityName
                                )
                            )
                        }
                        else -> {
                            UiState.Success(
                                HomeUiState(
                                    debugInfo = "加载城市: $finalCityName",
                                    city = finalCityName
                                )
                            )
                        }
                    }
                }

                LogManager.d(TAG, "已加载城市名称: $finalCityName")
            } catch (e: Exception) {
                LogManager.e(TAG, "加载城市名称失败", e)
            }
        }
    }

    /**
     * 更新城市名称（由城市选择器触发）
     */
    fun updateCityName(cityName: String) {
        safeLaunch {
            updateState { currentState ->
                when (currentState) {
                    is UiState.Success -> {
                        UiState.Success(
                            currentState.data.copy(
                                debugInfo = "城市更新为: $cityName",
                                city = cityName
                            )
                        )
                    }
                    else -> {
                        UiState.Success(
                            HomeUiState(
                                debugInfo = "城市更新为: $cityName",
                                city = cityName
                            )
                        )
                    }
                }
            }
            LogManager.d(TAG, "城市名称已更新为: $cityName")
        }
    }

    /**
     * 刷新首页数据
     */
    private fun refreshHomeData() {
        safeLaunch {
            try {
                LogManager.d(TAG, "开始刷新首页数据")
                loadHomeData()
                LogManager.d(TAG, "首页数据刷新完成")
            } catch (e: Exception) {
                LogManager.e(TAG, "刷新首页数据失败", e)
            }
        }
    }

    /**
     * 加载首页数据
     * 成功且存在热门标签时继续加载计划数据
     */
    fun loadHomeData() {
        safeLaunch {
            LogManager.d(TAG, "开始加载首页数据")
            // The outer try/finally only resets loading. The inner catch turns exceptions into
            // debugInfo and an error message, so they never leave this block.
            loading = true
            try {
                try {
                    val response = apiService.getHomeIndex()
                    if (response.isSuccess) {
                        // dataOrThrow is only reached after isSuccess is true.
                        val homeData = response.dataOrThrow
                        updateState { currentState ->
                            when (currentState) {
                                is UiState.Success -> {
                                    UiState.Success(
                                        currentState.data.copy(
                                            debugInfo = "首页数据加载成功",
                                            homeData = homeData
                                        )
                                    )
                                }
                                else -> {
                                    UiState.Success(
                                        HomeUiState(
                                            debugInfo = "首页数据加载成功",
                                            homeData = homeData
                                        )
                                    )
                                }
                            }
                        }
                        LogManager.d(TAG, "首页数据加载成功")
                        // Plans load only when hot tags exist. With an empty list, plansData keeps
                        // whatever it held before.
                        if (homeData.hotTags.isNotEmpty()) {
                            LogManager.d(TAG, "首页数据中存在热门标签，开始加载默认计划数据")
                            // loadPlansData launches its own coroutine. The finally below clears
                            // loading without waiting for the plans to arrive.
                            loadPlansData()
                        }
                    } else {
                        updateState { currentState ->
                            when (currentState) {
                                is UiState.Success -> {
                                    UiState.Success(
                                        currentState.data.copy(
                                            debugInfo = "首页数据加载失败: ${response.msg}"
                                        )
                                    )
                                }
                                else -> {
                                    UiState.Success(
                                        HomeUiState(
                                            debugInfo = "首页数据加载失败: ${response.msg}"
                                        )
                                    )
                                }
                            }
                        }
                        LogManager.e(TAG, "首页数据加载失败: ${response.msg}")
                        showError("首页数据加载失败: ${response.msg}")
                    }
                } catch (e: Exception) {
                    val errorMessage = e.message ?: "未知错误"
                    updateState { currentState ->
                        when (currentState) {
                            is UiState.Success -> {
                                UiState.Success(
                                    currentState.data.copy(
                                        debugInfo = "首页数据加载异常: $errorMessage"
                                    )
                                )
                            }
                            else -> {
                                UiState.Success(
                                    HomeUiState(
                                        debugInfo = "首页数据加载异常: $errorMessage"
                                    )
                                )
                            }
                        }
                    }
                    LogManager.e(TAG, "首页数据加载异常", e)
                    showError("首页数据加载失败: $errorMessage")
                }
            } finally {
                loading = false
            }
        }
    }

    /**
     * 选择热门标签
     * 点击热门标签时触发，随后重新加载计划数据
     */
    fun selectTag(index: Int) {
        safeLaunch {
            // The index is not range-checked here. An index at or beyond hotTags.size is stored,
            // and loadPlansData then returns early without a request. If the state is not Success,
            // the index is not stored, and loadPlansData also returns at once.
            updateState { currentState ->
                when (currentState) {
                    is UiState.Success -> {
                        UiState.Success(
                            currentState.data.copy(
                                debugInfo = "选择标签: 索引${index}",
                                selectedTagIndex = index
                            )
                        )
                    }

                    else -> currentState
                }
            }
            LogManager.d(TAG, "选择了标签索引: $index")
            loadPlansData()
        }
    }

    /**
     * 加载计划数据
     * 在首页数据加载成功、选择标签时触发
     */
    fun loadPlansData() {
        safeLaunch {
            // The tag and zone used for the request come from this snapshot. Several quick
            // selectTag calls start separate requests, and whichever response finishes last
            // decides plansData.
            val currentStateValue = currentState
            if (currentStateValue !is UiState.Success) {
                LogManager.w(TAG, "当前状态不支持加载计划数据")
                return@safeLaunch
            }

            val homeState = currentStateValue.data
            val hotTags = homeState.homeData?.hotTags
            val selectedIndex = homeState.selectedTagIndex

            // 获取 zone_id (优先从内存获取，否则从 DataStore 获取)
            val zoneId = if (homeState.zoneId > 0) {
                homeState.zoneId
            } else {
                try {
                    dataStoreRepository.getInitZoneId()
                } catch (e: Exception) {
                    LogManager.e(TAG, "获取zone_id失败", e)
                    0
                }
            }

            // 验证参数
            if (hotTags == null ||
                selectedIndex >= hotTags.size ||
                zoneId <= 0) {
                LogManager.w(TAG, "无法加载计划数据，参数不足: hotTags=${hotTags?.size}, selectedIndex=$selectedIndex, zoneId=$zoneId")
                return@safeLaunch
            }

            // 获取 hot_tag
            val hotTag = hotTags[selectedIndex]
            LogManager.d(TAG, "开始加载计划数据，zone_id: $zoneId, hot_tag: $hotTag")

            // 调用 API
            try {
                val response = apiService.getPlans(hotTag)

                if (response.isSuccess) {
                    val plansData = response.dataOrThrow
                    updateState { currentState ->
                        when (currentState) {
                            is UiState.Success -> {
                                // If the state stopped being Success while the request ran, the
                                // response is dropped and the state is left as it is.
                                UiState.Success(
                                    currentState.data.copy(
                                        plansData = plansData,
                                        debugInfo = "计划数据加载成功: ${plansData.list.size}条"
                                    )
                                )
                            }
                            else -> currentState
                        }
                    }
                    LogManager.d(TAG, "计划数据加载成功，共${plansData.list.size}条数据")
                } else {
                    updateState { currentState ->
                        when (currentState) {
                            is UiState.Success -> {
                                UiState.Success(
                                    currentState.data.copy(
                                        debugInfo = "计划数据加载失败: ${response.msg}"
                                    )
                                )
                            }
                            else -> currentState
                        }
                    }
                    LogManager.e(TAG, "计划数据加载失败: ${response.msg}")
                    showError("计划数据加载失败: ${response.msg}")
                }
            } catch (e: Exception) {
                val errorMsg = e.message ?: "未知错误"
                updateState { currentState ->
                    when (currentState) {
                        is UiState.Success -> {
                            UiState.Success(
                                currentState.data.copy(
                                    debugInfo = "计划数据加载异常: $errorMsg"
                                )
                            )
                        }
                        else -> currentState
                    }
                }
                LogManager.e(TAG, "计划数据加载异常", e)
                showError("计划数据加载失败: $errorMsg")
            }
        }
    }

    /**
     * 调用地理接口获取城市名称，并把城市名称与经纬度保存到 DataStore
     */
    fun callGeoApi(latitude: Double, longitude: Double) {
        safeLaunch {
            val (cityName, districtName) = callGeoApiBlock(
                latitude = latitude,
                longitude = longitude,
                viewModel = this@HomeViewModel
            )
            // A null or blank city saves nothing and leaves the state unchanged. The coordinates
            // are not stored either.
            if (!cityName.isNullOrBlank()) {
                // 保存经纬度和城市信息到DataStore
                dataStoreRepository.saveLatLng(latitude, longitude)

                dataStoreRepository.setUserCity(cityName)
                updateState { currentState ->
                    when (currentState) {
                        is UiState.Success -> {
                            UiState.Success(
                                currentState.data.copy(
                                    debugInfo = "地理位置获取成功: $cityName",
                                    city = cityName,
                                    latitude = latitude,
                                    longitude = longitude,
                                    district = districtName ?: ""
                                )
                            )
                        }
                        else -> {
                            UiState.Success(
                                HomeUiState(
                                    debugInfo = "地理位置获取成功: $cityName",
                                    city = cityName,
                                    latitude = latitude,
                                    longitude = longitude,
                                    district = districtName ?: ""
                                )
                            )
                        }
                    }
                }
                LogManager.d(TAG, "选择的城市名称: $cityName 已保存到 DataStore")
            } else {
                LogManager.w(TAG, "获取到的城市名称为空或null")
            }
        }
    }

    /**
     * 切换计划的收藏状态
     * @param planItem 要切换收藏状态的计划项
     */
    fun togglePlanFavorite(planItem: PlanItem) {
        safeLaunch {
            // The repository is not called unless the state is Success, so a toggle in any other
            // state does nothing beyond the log.
            val currentPlanState = currentState
            if (currentPlanState !is UiState.Success) {
                LogManager.e(TAG, "当前状态不支持收藏操作")
                return@safeLaunch
            }

            // 调用仓库层的收藏切换方法
            val result = favoriteRepository.togglePlanFavorite(planItem)
            // Result.onSuccess is inline, so the suspending withContext call below can run inside
            // it.
            result.onSuccess { isFavorited ->
                LogManager.d(TAG, "收藏操作成功，当前状态: ${if (isFavorited) "已收藏" else "已取消收藏"}")
                // 更新UI显示收藏状态
                withContext(Dispatchers.Main) {
                    // 收藏成功/取消成功后，更新当前页面的状态
                    updateState { currentState ->
                        when (currentState) {
                            is UiState.Success -> {
                                // 更新plansData中对应项的收藏状态
                                val updatedPlansData = currentState.data.plansData?.let { plansData ->
                                    plansData.copy(
                                        list = plansData.list.map { item ->
                                            if (item.aiReqid == planItem.aiReqid) {
                                                // favoriteCount carries the planId while favorited
                                                // and 0 when not. For example, planId 42 becomes
                                                // favoriteCount 42 after favoriting and 0 after
                                                // unfavoriting. Items are matched by aiReqid, so
                                                // every item sharing that aiReqid is changed.
                                                val newFavoriteCount = when {
                                                    // 收藏成功：favoriteCount 设为 planId
                                                    isFavorited -> {
                                                        planItem.planId
                                                    }
                                                    // 取消收藏：favoriteCount 设为 0
                                                    else -> {
                                                        0
                                                    }

                                                }
                                                item.copy(isFavourite = isFavorited, favoriteCount = newFavoriteCount)
                                            } else {
                                                item
                                            }
                                        }
                                    )
                                }

                                // 更新状态
                                UiState.Success(
                                    currentState.data.copy(
                                        debugInfo =if (isFavorited) "已添加到收藏" else "已取消收藏",
                                        plansData = updatedPlansData
                                    )
                                )
                            }
                            else -> currentState
                        }
                    }
                }
            }.onFailure { exception ->
                // 处理收藏失败的情况
                LogManager.e(TAG, "收藏操作失败", exception)

                // 在收藏失败时显示错误Toast
                if (exception is IllegalStateException && exception.message?.contains("用户未登录") == true) {
                    showError("请先登录后再进行收藏操作")
                } else {
                    showError("收藏操作失败，请稍后重试")
                }
            }
        }
    }

    /**
     * 更新首页中计划项的收藏状态
     * @param planItem 要更新收藏状态的计划项
     * @param isFavorite 收藏状态
     * @param newPlanId 新的planId（用于更新favoriteCount）
     */
    private fun updatePlanFavoriteStatus(planItem: PlanItem, isFavorite: Boolean, newPlanId: Int = planItem.planId) {
        // 更新状态
        val currentPlanState = currentState
        // Favorite events that arrive while the state is not Success are ignored. No later retry
        // applies them.
        if (currentPlanState is UiState.Success) {
            // Matching uses aiReqid, as in togglePlanFavorite. newPlanId defaults to
            // planItem.planId. For example, an event with isFavorite = true and newPlanId = 57
            // sets favoriteCount to 57, and isFavorite = false sets it to 0.
            val updatedPlansData = currentPlanState.data.plansData?.let { plansData ->
                plansData.copy(
                    list = plansData.list.map { item ->
                        if (item.aiReqid == planItem.aiReqid) {
                            // 取消收藏时 favoriteCount 置 0，确保显示空星
                            item.copy(isFavourite = isFavorite, favoriteCount = if (isFavorite) newPlanId else 0)
                        } else {
                            item
                        }
                    }
                )
            }

            // 更新UI状态
            updateState {
                UiState.Success(
                    currentPlanState.data.copy(
                        plansData = updatedPlansData,
                        debugInfo =  if (isFavorite) "已添加到收藏" else "已取消收藏"
                    )
                )
            }
        }
    }

}
