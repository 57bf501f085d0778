/*
 * Holds the home screen's state as one UiState<HomeUiState> and changes it only through
 * updateState, which copies the current Success data or builds a fresh HomeUiState when the state
 * is not Success. Construction reads the saved conversation id, starts listening to AppEventBus
 * and marks the screen initialized. Location data goes to callGeoApi, which saves geo info, writes
 * zoneId and coordinates into state, and calls loadHomeData when the stored zone no longer
 * matches. loadHomeData stores homeData and, when it has hot tags, calls loadPlansData, which
 * reads the selected tag from state; selectTag runs that load again. Favorite events from the bus
 * change matching plan items in place.
 */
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * 首页ViewModel
 *
 * 使用UiState统一管理所有UI状态
 */
class HomeViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    internal val favoriteRepository: FavoriteRepository
) : BaseViewModel<UiState<HomeUiState>>() {

    companion object {
        /**
         * Passed as the tag argument to every LogManager call in this class.
         */
        const val TAG = "HomeViewModel %s"
    }

    /**
     * In-memory only, so every new HomeViewModel instance starts out uninitialized; callers check
     * it with shouldInitializeData and set it with markDataAsInitialized.
     */
    private var isDataInitialized = false
    /**
     * Kotlin runs property initializers and init blocks in declaration order, so these fields and
     * conversationId are ready before the init block below uses them.
     */
    internal val apiService: ApiService = NetworkManager.getApiService(context)
    internal val weChatUserManager = WeChatUserManager.getInstance()
    internal val dataStoreRepository: DataStoreRepository = DataStoreRepository.getInstance()

    /**
     * Reads "" until the DataStore flow first emits. With WhileSubscribed(5000) the upstream stays
     * collected for five seconds after the last subscriber leaves, and value keeps the last
     * emitted id after that.
     */
    val conversationId: StateFlow<String> =  dataStoreRepository.getConversionIDFlow()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = ""
        )

    /**
     * Starting in Success means the copy branches in every updateState call apply from the first
     * update and do not rebuild a default HomeUiState.
     */
    override fun createInitialState(): UiState<HomeUiState> {
        return UiState.Success(HomeUiState())
    }

    /**
     * The three calls each launch their own work through safeLaunch, so their state updates are
     * not ordered against each other.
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
        // Sets isInitialized in state. This is separate from isDataInitialized, which only
        // shouldInitializeData and markDataAsInitialized use.
        safeLaunch {
            updateState { val currentState = this
                // Like every updateState block in this class, this keeps the other fields when the
                // state is Success and otherwise replaces the state with a new HomeUiState, so
                // fields not named here return to their defaults.
                when (currentState) {
                    is UiState.Success -> {
                        UiState.Success(
                            currentState.data.copy(
                                lastAction = "首页初始化完成",
                                isInitialized = true
                            )
                        )
                    }
                    else -> {
                        UiState.Success(
                            HomeUiState(
                                lastAction = "首页初始化完成",
                                isInitialized = true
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
        // Reads the saved id once and puts it in state as conversionId. The conversationId
        // StateFlow is fed separately from getConversionIDFlow.
        safeLaunch {

            val latestConversationId = dataStoreRepository.getConversionID()

            updateState { val currentState = this
                when (currentState) {
                    is UiState.Success -> {
                        UiState.Success(
                            currentState.data.copy(
                                lastAction = "获取最近一次的对话id: $latestConversationId",
                                conversionId = latestConversationId
                            )
                        )
                    }
                    else -> {
                        UiState.Success(
                            HomeUiState(
                                lastAction = "获取最近一次的对话id: $latestConversationId",
                                conversionId = latestConversationId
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
            // The id is saved to DataStore before state changes, so the saved value is written
            // even if the state update does not happen.
            dataStoreRepository.setConversionID(id)
            updateState { val currentState = this
                when (currentState) {
                    is UiState.Success -> {
                        UiState.Success(
                            currentState.data.copy(
                                lastAction = "设置对话ID: $id",
                                conversionId = id

                            )
                        )
                    }
                    else -> {
                        UiState.Success(
                            HomeUiState(
                                lastAction = "设置对话ID: $id",
                                conversionId = id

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
        // Reads the StateFlow and not HomeUiState.conversionId, so it can return "" before the
        // flow has emitted.
        return conversationId.value
    }

    /**
     * 观察收藏事件总线
     * 在 ViewModel 初始化时触发
     */
    private fun observeFavoriteEvents() {
        safeLaunch {
            // The collection runs inside this coroutine for as long as it stays active; each event
            // is handled before the next one is taken.
            AppEventBus.events.collect { event ->
                when (event) {
                    is AppEvent.FavoriteStatusChanged -> {
                        // FavoriteStatusChanged is handled here, and every event type other than
                        // it and LoginStateChanged goes to a new HomeEventCollector created for
                        // each event.
                        LogManager.d(TAG, "首页收到收藏事件: 计划ID=${event.planItem.planId}, 收藏状态=${event.isFavorited}, 新planId=${event.newPlanId}")

                        // 更新首页的plans数据中对应项的收藏状态
                        updatePlanFavoriteStatus(event.planItem, event.isFavorited, event.newPlanId)
                    }
                    is AppEvent.LoginStateChanged -> {
                        // A login change is only logged and leaves the home state unchanged.
                        LogManager.d(TAG, "首页收到登录状态变化事件")
                    }
                    else -> {
                        // 其他事件（FavoritesChanged、CityChanged、LocationSuccess）交给首页事件收集器
                        HomeEventCollector(this@HomeViewModel).emit(event)
                    }
                }
            }
        }
    }

    /**
     * 检查是否需要初始化数据
     */
    fun shouldInitializeData(): Boolean {
        // True until markDataAsInitialized is called on this instance.
        return !isDataInitialized

    }

    /**
     * 标记数据已初始化
     */
    fun markDataAsInitialized() {
        // Nothing resets the flag, so it stays true for the life of this ViewModel.
        isDataInitialized = true

        LogManager.d(TAG, "数据初始化标志已设置")
    }

    /**
     * 定位结果处理
     */
    fun handleLocationResult(location: LocationData) {
        safeLaunch {
            // The action is constructed and then called at once through its invoke operator,
            // inside the coroutine started by safeLaunch.
            HandleLocationResultAction(
                location = location,
                viewModel = this@HomeViewModel
            )()
        }
    }

    /**
     * 定位成功处理
     */
    private fun handleLocationSuccess(location: LocationData) {
        // 城市名缺失时依次回退到区县名、默认值
        val city = location.city ?: location.district ?: "未知城市"
        // The coordinates written here are what getCurrentLocation later returns when neither is
        // 0.0.
        updateState { val currentState = this
            when (currentState) {
                is UiState.Success -> {
                    UiState.Success(
                        currentState.data.copy(
                            lastAction = "定位成功: $city",
                            cityName = city,
                            latitude = location.latitude,
                            longitude = location.longitude
                        )
                    )
                }
                else -> {
                    UiState.Success(
                        HomeUiState(
                            lastAction = "定位成功: $city",
                            cityName = city,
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
        // Only lastAction changes on a Success state. City and coordinates keep their earlier
        // values.
        updateState { val currentState = this
            when (currentState) {
                is UiState.Success -> {
                    UiState.Success(
                        currentState.data.copy(
                            lastAction = "定位失败: $error"
                        )
                    )
                }
                else -> {
                    UiState.Success(
                        HomeUiState(
                            lastAction = "定位失败: $error"
                        )
                    )
                }
            }
        }
        // The state is written first, then the error is shown and logged, all with the same
        // message text.
        showError("定位失败: $error")
        LogManager.e(TAG, "定位失败: $error")
    }

    /**
     * 定位失败处理（异常版本）
     */
    fun handleLocationError(exception: Exception) {
        val errorMessage = exception.message ?: "未知定位错误"
        // Delegating makes both overloads produce the same state, error message and log. For
        // example, an exception whose message is null is reported as "定位失败: 未知定位错误".
        handleLocationError(errorMessage)
    }

    /**
     * 获取定位配置
     */
    fun getLocationConfig(): LocationConfig {
        // A new config is built on each call from the singleHighAccuracy factory.
        return LocationConfig.singleHighAccuracy()
    }

    /**
     * 刷新功能
     */
    fun refresh() {
        safeLaunch {
            // The loading flag goes on before the wait and goes off in the finally block whatever
            // happens inside the try.
            setLoading(true)
            try {
                // Only this fixed one-second wait happens before the state update; no data is
                // fetched here.
                delay(1000)
                updateState { val currentState = this
                    when (currentState) {
                        is UiState.Success -> {
                            UiState.Success(
                                currentState.data.copy(
                                    lastAction = "页面刷新完成"
                                )
                            )
                        }
                        else -> {
                            UiState.Success(
                                HomeUiState(
                                    lastAction = "页面刷新完成"
                                )
                            )
                        }
                    }
                }
                showToast("刷新完成")
            LogManager.d(TAG, "页面刷新完成")
            } finally {
                // Runs even if the coroutine is cancelled during delay, so the loading indicator
                // is cleared in that case too.
                setLoading(false)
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
                // A coordinate of exactly 0.0 means unknown. For example, latitude 31.2 with
                // longitude 0.0 returns null, while 31.2 and 121.5 return that pair.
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
                val cityName = DataStoreManager.getValue(CommonPreferenceKeys.SELECTED_CITY_NAME)
                // A blank saved selection falls back to the initial zone name. For example, ""
                // gives the result of getInitZoneName, and "上海" is used as it is.
                val finalCityName = if (cityName.isBlank()) {
                    val initCityName = dataStoreRepository.getInitZoneName()
                    LogManager.d(TAG, "使用初始化城市: $initCityName")
                    initCityName
                } else {
                    LogManager.d(TAG, "使用选择的城市: $cityName")
                    cityName
                }

                updateState { val currentState = this
                    when (currentState) {
                        is UiState.Success -> {
                            UiState.Success(
                                currentState.data.copy(
                                    lastAction = "加载城市: $finalCityName",
                                    cityName = finalCityName
                                )
                            )
                        }
                        else -> {
                            UiState.Success(
                                HomeUiState(
                                    lastAction = "加载城市: $finalCityName",
                                    cityName = finalCityName
                                )
                            )
                        }
                    }
                }

                LogManager.d(TAG, "已加载城市名称: $finalCityName")
            } catch (e: Exception) {
                // A failure is only logged, and the state keeps its previous cityName.
                LogManager.e(TAG, "加载城市名称失败", e)
            }
        }
    }

    /**
     * 更新城市名称（由城市选择器触发）
     */
    fun updateCityName(cityName: String) {
        safeLaunch {
            // Only cityName and lastAction change; the new name is not saved to DataStore here.
            updateState { val currentState = this
                when (currentState) {
                    is UiState.Success -> {
                        UiState.Success(
                            currentState.data.copy(
                                lastAction = "城市更新为: $cityName",
                                cityName = cityName
                            )
                        )
                    }
                    else -> {
                        UiState.Success(
                            HomeUiState(
                                lastAction = "城市更新为: $cityName",
                                cityName = cityName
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
    internal fun refreshHomeData() {
        safeLaunch {
            try {
                LogManager.d(TAG, "开始刷新首页数据")
                // loadHomeData starts its own coroutine through safeLaunch, so this call returns
                // as soon as the load has been started.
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
            setLoading(true)
            try {
                // The inner try turns API and parsing errors into state and an error message, and
                // the outer try exists so the finally block below clears loading on every path.
                try {
                    val response = apiService.getHomeIndex()
                    // On a non-success response getDataOrThrow is not reached; the else branch
                    // reports response.msg instead.
                    if (response.isSuccess()) {
                        val homeData = response.getDataOrThrow()
                        updateState { val currentState = this
                            when (currentState) {
                                is UiState.Success -> {
                                    UiState.Success(
                                        currentState.data.copy(
                                            lastAction = "首页数据加载成功",
                                            homeData = homeData
                                        )
                                    )
                                }
                                else -> {
                                    UiState.Success(
                                        HomeUiState(
                                            lastAction = "首页数据加载成功",
                                            homeData = homeData
                                        )
                                    )
                                }
                            }
                        }
                        LogManager.d(TAG, "首页数据加载成功")
                        // Plans are loaded only when there are hot tags, because loadPlansData
                        // needs hotTags[selectedTagIndex]. The call comes after updateState so
                        // that loadPlansData reads the new homeData from currentState.
                        if (homeData.hotTags.isNotEmpty()) {
                            LogManager.d(TAG, "首页数据中存在热门标签，开始加载默认计划数据")
                            loadPlansData()
                        }
                    } else {
                        // Failure leaves the state as Success with the previous homeData and
                        // records the server message in lastAction.
                        updateState { val currentState = this
                            when (currentState) {
                                is UiState.Success -> {
                                    UiState.Success(
                                        currentState.data.copy(
                                            lastAction = "首页数据加载失败: ${response.msg}"
                                        )
                                    )
                                }
                                else -> {
                                    UiState.Success(
                                        HomeUiState(
                                            lastAction = "首页数据加载失败: ${response.msg}"
                                        )
                                    )
                                }
                            }
                        }
                        LogManager.e(TAG, "首页数据加载失败: ${response.msg}")
                        showError("首页数据加载失败: ${response.msg}")
                    }
                } catch (e: Exception) {
                    // A null exception message becomes "未知错误" in both the state and the error
                    // shown.
                    val errorMessage = e.message ?: "未知错误"
                    updateState { val currentState = this
                        when (currentState) {
                            is UiState.Success -> {
                                UiState.Success(
                                    currentState.data.copy(
                                        lastAction = "首页数据加载异常: $errorMessage"
                                    )
                                )
                            }
                            else -> {
                                UiState.Success(
                                    HomeUiState(
                                        lastAction = "首页数据加载异常: $errorMessage"
                                    )
                                )
                            }
                        }
                    }
                    LogManager.e(TAG, "首页数据加载异常", e)
                    showError("首页数据加载失败: $errorMessage")
                }
            } finally {
                // The loading flag goes off after the response and any error handling, but
                // loadPlansData runs in its own coroutine and may still be loading.
                setLoading(false)
            }
        }
    }

    /**
     * 选择热门标签
     * 点击热门标签时触发，随后重新加载计划数据
     */
    fun selectTag(index: Int) {
        safeLaunch {
            // Unlike most updates here, a non-Success state is returned unchanged, and the
            // loadPlansData call that follows then stops at its own Success check.
            updateState { val currentState = this
                when (currentState) {
                    is UiState.Success -> {
                        UiState.Success(
                            currentState.data.copy(
                                lastAction = "选择标签: 索引${index}",
                                selectedTagIndex = index
                            )
                        )
                    }

                    else -> currentState
                }
            }
            LogManager.d(TAG, "选择了标签索引: $index")
            // The load reads selectedTagIndex from currentState, which the update above has
            // already set.
            loadPlansData()
        }
    }

    /**
     * 加载计划数据
     * 在首页数据加载成功、选择标签时触发
     */
    fun loadPlansData() {
        safeLaunch {
            val currentStateValue = currentState
            // Without Success data there are no hot tags or selected index to read, so the load is
            // only logged and skipped.
            if (currentStateValue !is UiState.Success) {
                LogManager.w(TAG, "当前状态不支持加载计划数据")
                return@safeLaunch
            }

            val homeState = currentStateValue.data
            val hotTags = homeState.homeData?.hotTags
            val selectedIndex = homeState.selectedTagIndex

            // 获取 zone_id (优先从内存获取，否则从 DataStore 获取)
            val zoneId = if (homeState.zoneId > 0) {
                // A positive zoneId in state, written by callGeoApi, takes priority. Otherwise the
                // DataStore initial zone is used, and a failed read gives 0, which the check below
                // rejects.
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
                // All three must pass for the load to go ahead. For example, with three hot tags,
                // selectedIndex 3 is out of range and zoneId 0 means no zone, so both are only
                // logged.
                LogManager.w(TAG, "无法加载计划数据，参数不足: hotTags=${hotTags?.size}, selectedIndex=$selectedIndex, zoneId=$zoneId")
                return@safeLaunch
            }

            // 获取 hot_tag
            val hotTag = hotTags[selectedIndex]
            LogManager.d(TAG, "开始加载计划数据，zone_id: $zoneId, hot_tag: $hotTag")

            // 调用 API
            try {
                // Only the hot tag is sent; zoneId serves here only as the condition checked
                // above.
                val response = apiService.getPlans(hotTag)

                if (response.isSuccess()) {
                    val plansData = response.getDataOrThrow()
                    // plansData is replaced as a whole, so the list from the previously selected
                    // tag is dropped once the new one arrives.
                    updateState { val currentState = this
                        when (currentState) {
                            is UiState.Success -> {
                                UiState.Success(
                                    currentState.data.copy(
                                        plansData = plansData,
                                        lastAction = "计划数据加载成功: ${plansData.list.size}条"
                                    )
                                )
                            }
                            else -> currentState
                        }
                    }
                    LogManager.d(TAG, "计划数据加载成功，共${plansData.list.size}条数据")
                } else {
                    updateState { val currentState = this
                        when (currentState) {
                            is UiState.Success -> {
                                UiState.Success(
                                    currentState.data.copy(
                                        lastAction = "计划数据加载失败: ${response.msg}"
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
                // Errors while loading plans keep the old plansData and change only lastAction, so
                // the previous list stays on screen.
                val errorMsg = e.message ?: "未知错误"
                updateState { val currentState = this
                    when (currentState) {
                        is UiState.Success -> {
                            UiState.Success(
                                currentState.data.copy(
                                    lastAction = "计划数据加载异常: $errorMsg"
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
     * 调用地理信息接口（geo），把城市与区域保存到 DataStore
     * zone_id 变化时重新加载首页数据
     */
    fun callGeoApi(latitude: Double, longitude: Double) {
        safeLaunch {
            LogManager.d(TAG, "开始调用地理信息接口: ($latitude, $longitude)")
            try {
                // Any exception from the request or later steps ends in the outer catch, which
                // only logs it.
                val geoResponse = apiService.getGeoInfo(latitude, longitude)

                if (geoResponse.isSuccess) {
                    // The geo data is saved first, so the SELECTED_CITY_* values read below come
                    // from the store after this update.
                    val geoData = geoResponse.getDataOrThrow()
                    // 更新DataStore中的地理信息
                    dataStoreRepository.updateGeoInfo(geoData)
                    // 从DataStore获取完整信息用于初始化
                    val selectedCityName = DataStoreManager.getValue(CommonPreferenceKeys.SELECTED_CITY_NAME)
                    // These values decide which fields in state take the user's chosen city over
                    // the geo result; SELECTED_CITY_ID is also used in the zone check below.
                    val selectedCityLat = DataStoreManager.getValue(CommonPreferenceKeys.SELECTED_CITY_LAT)
                    val selectedCityLng = DataStoreManager.getValue(CommonPreferenceKeys.SELECTED_CITY_LNG)
                    val selectedCityId = DataStoreManager.getValue(CommonPreferenceKeys.SELECTED_CITY_ID)

                    // 更新UI状态显示地理信息
                    // A latitude or longitude of 0.0 counts as unset and is replaced by the geo
                    // value. A blank saved city name likewise falls back to the geo city.
                    updateState { val currentState = this
                        when (currentState) {
                            is UiState.Success -> {
                                UiState.Success(
                                    currentState.data.copy(
                                        lastAction = "地理信息更新: ${geoData.city}",
                                        cityName = selectedCityName.ifBlank { geoData.city },
                                        latitude = if (selectedCityLat == 0.0) geoData.lat else selectedCityLat,
                                        longitude = if (selectedCityLng == 0.0) geoData.lng else selectedCityLng,
                                        address = geoData.address,
                                        zoneId = geoData.zoneId
                                    )
                                )
                            }
                            else -> {
                                UiState.Success(
                                    HomeUiState(
                                        lastAction = "地理信息更新: ${geoData.city}",
                                        cityName = selectedCityName.ifBlank { geoData.city },
                                        latitude = if (selectedCityLat == 0.0) geoData.lat else selectedCityLat,
                                        longitude = if (selectedCityLng == 0.0) geoData.lng else selectedCityLng,
                                        address = geoData.address,
                                        zoneId = geoData.zoneId
                                    )
                                )
                            }
                        }
                    }
                    LogManager.d(TAG, "地理信息接口调用成功: ${geoData.city} - ${geoData.address} (区域ID: ${geoData.zoneId})")

                    // 检查新的位置信息的zoneId是否与保存的初始zoneId相同
                    try {
                        // A reload happens only when the geo zone differs from the stored initial
                        // zone and the stored zone differs from the selected city id. For example,
                        // stored 10, geo 12 and selected 0 save INIT_ZONE_ID 12 and call
                        // loadHomeData; if the selected id is 10, nothing reloads.
                        val storedInitZoneId = dataStoreRepository.getInitZoneId()
                        if (geoData.zoneId != storedInitZoneId && storedInitZoneId != selectedCityId) {
                            // 位置发生了变化，需要重新加载首页数据
                            LogManager.d(TAG, "检测到zone_id变化: $storedInitZoneId -> ${geoData.zoneId}，重新加载首页数据")

                            // 更新保存的初始zoneId
                            dataStoreRepository.setValue(CommonPreferenceKeys.INIT_ZONE_ID, geoData.zoneId)

                            // 使用新的zoneId重新调用首页接口（有热门标签时随后加载计划数据）
                            loadHomeData()
                        } else {
                            // No reload also covers the case where the stored initial zone equals
                            // the selected city id, even if the geo zone differs.
                            LogManager.d(TAG, "zone_id未变化(${storedInitZoneId})，无需重新加载首页数据")
                        }
                    } catch (e: Exception) {
                        // This has its own catch, so a failure in the zone check does not undo the
                        // state update already made with the geo data.
                        LogManager.e(TAG, "检查zone_id变化时发生异常，不影响地理信息更新", e)
                    }
                } else {
                    LogManager.e(TAG, "地理信息接口调用失败: ${geoResponse.message}")
                }
            } catch (e: Exception) {
                LogManager.e(TAG, "地理信息接口调用异常", e)
            }
        }
    }

    /**
     * 更新首页中计划项的收藏状态
     * @param planItem 要更新收藏状态的计划项
     * @param isFavorite 收藏状态
     * @param newPlanId 新的planId（收藏时写入planId）
     */
    internal fun updatePlanFavoriteStatus(planItem: PlanItem, isFavorite: Boolean, newPlanId: Int = planItem.planId) {
        // 更新状态
        val currentPlanState = currentState
        // Only Success state is changed; an event that arrives in any other state is ignored.
        if (currentPlanState is UiState.Success) {
            // Matching uses aiReqid, as in togglePlanFavorite. newPlanId defaults to
            // planItem.planId. For example, an event with isFavorite = true and newPlanId = 57
            // sets isOwn and planId 57, and isFavorite = false sets planId to 0.
            val updatedPlansData = currentPlanState.data.plansData?.let { plansData ->
                plansData.copy(
                    list = plansData.list.map { item ->
                        if (item.aiReqid == planItem.aiReqid) {
                            // 取消收藏时 planId 置 0，确保显示空星
                            item.copy(isOwn = isFavorite, planId = if (isFavorite) newPlanId else 0)
                        } else {
                            // Items that do not match are kept unchanged, and a null plansData
                            // stays null.
                            item
                        }
                    }
                )
            }

            // 更新UI状态
            updateState {
                // The new state is built from the snapshot taken before the list was mapped, and
                // the updateState receiver is not used.
                UiState.Success(
                    currentPlanState.data.copy(
                        plansData = updatedPlansData,
                        lastAction =  if (isFavorite) "已添加到收藏" else "已取消收藏"
                    )
                )
            }
        }
    }

}
