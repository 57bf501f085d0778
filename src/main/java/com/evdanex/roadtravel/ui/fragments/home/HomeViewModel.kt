/*
 * HomeViewModel backs the home screen. It loads the city list, saves a chosen city and then
 * reloads the home index and plan data, pages through plans, and matches the device location
 * against the stored city and zone. Screen state lives in HomeUiState and is changed only through
 * the base class's updateState and updateListState. Persisted choices go through
 * dataStoreRepository and DataStoreManager. Plan pages are always appended, so every path that
 * needs a fresh list calls resetListState before loadPlansData.
 */
package com.evdanex.roadtravel.ui.fragments.home

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreManager
import com.evdanex.roadtravel.basiclibrary.datastore.model.CommonPreferenceKeys
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.state.UiState
import kotlinx.coroutines.launch

/**
 * 首页ViewModel - 继承BaseViewModel获得统一的错误处理和状态管理
 */
class HomeViewModel(application: Application) : BaseViewModel<HomeUiState>(application) {

    // ==================== 私有属性 ====================
    private val apiService = XApp.xApp.getApiService().createApiService(RoadTravelApi::class.java)
    /**
     * The repository is the persisted source for the selected city and the initial zone id;
     * selectCity writes to it, and getCityList and callGeoApi read from it.
     */
    private val dataStoreRepository = XApp.xApp.getDataStoreRepository()

    // ==================== 生命周期重写 ====================
    override fun onCleared() {
        super.onCleared()
        // 可以在这里做一些清理工作
    }

    // ==================== 公共方法 - 城市相关 ====================
    /**
     * 获取城市列表
     */
    fun getCityList(page: Int = 1) {
        // This is the only request here that shows a blocking, non-cancelable loading overlay; the
        // home-index and plan requests run with silentOnLoading.
        requestWithState(
            request = { apiService.getCityList(page) },
            onSuccess = { cityList ->
                updateState {
                    // The stored city is matched by name, and indexOfFirst gives -1 when nothing
                    // matches, which the takeIf/elvis turns into 0. With cities [A, B, C], a
                    // stored "B" selects 1 and a stored "Z" falls back to 0.
                    val cities = cityList.list
                    copy(
                        cities = cities,
                        selectedCityIndex = cities.indexOfFirst { it.name == dataStoreRepository.getSelectedCity() }.takeIf { it >= 0 } ?: 0,
                        toastMessage = "城市列表加载完成",
                        isInitialized = true
                    )
                }
                LogManager.d("HomeViewModel %s", "获取城市列表成功，共 ${cityList.total} 个城市")
            },
            onError = { e, message ->
                LogManager.e("HomeViewModel %s", message, e)
            },
            loadingConfig = LoadingConfig(
                enabled = true,
                text = "加载城市列表...",
                cancelable = false
            )
        )
    }

    /**
     * 选择城市
     */
    fun selectCity(city: City, index: Int) {
        // The whole sequence is inside one try. If any DataStore write or later step throws,
        // control jumps to the catch, which overwrites the UI fields set a moment earlier.
        viewModelScope.launch {
            try {
                // 1. 保存选中的城市信息到DataStore
                dataStoreRepository.apply {
                    setSelectedCityId(city.id)
                    setSelectedCityName(city.name)
                    setSelectedCityLat(city.lat.toDouble())
                    setSelectedCityLng(city.lng.toDouble())
                }

                // 2. 更新UI状态
                updateState {
                    // The caller's index is trusted as given and is not checked against the cities
                    // list.
                    copy(selectedCityId = city.id, selectedCityName = city.name, selectedCityIndex = index)
                }

                // 3. 获取该城市的区域ID
                val cityId = dataStoreRepository.getSelectedCityId()
                // The cityId read back just above is used only in the success log. On success the
                // list is reset before loadPlansData, so the new city's plans do not get appended
                // to the old ones.
                showInfo("选择城市: ${city.name}")

                // 4. 使用城市的区域ID重新加载首页数据
                requestWithState(
                    request = { apiService.getHomeIndex() },
                    onSuccess = { homeData ->
                        LogManager.d("HomeViewModel ", "🏙️ 选择城市: ${city.name} - ${homeData.city.name}, 区域ID: $cityId")

                        // 更新首页数据
                        updateState { copy(homeIndexData = homeData) }
                        showInfo("城市已选择: ${city.name}")

                        // 5. 根据选择的城市位置重新加载计划数据
                        resetListState()
                        loadPlansData()
                    },
                    onError = { e, message ->
                        LogManager.e("HomeViewModel %s", message, e)
                    },
                    silentOnLoading = true,
                    logTag = "HomeViewModel"
                )

            } catch (e: Exception) {
                // A null exception message is replaced by the fixed fallback text, and the same
                // text is used for both the log and the user-facing error.
                val errorMsg = e.message ?: "未知错误"
                LogManager.e("HomeViewModel %s", "保存城市选择失败", errorMsg)
                showError("保存城市选择失败: $errorMsg")

                // 3. 回滚UI状态（如果DataStore保存失败）
                updateState {
                    // The rollback uses index -1, whereas getCityList falls back to 0 when no
                    // stored city matches.
                    copy(selectedCityId = 0, selectedCityName = "", selectedCityIndex = -1)
                }
            }
        }
    }

    // ==================== 公共方法 - 计划数据相关 ====================
    fun getCityNameById(cityId: Int): String? {
        // This returns null when no UI state is available yet or no loaded city has that id.
        return getCurrentUiState()?.cities?.find { it.id == cityId }?.name
    }

    /**
     * 根据选择的城市位置重新加载
     */
    fun loadPlansData(totalDay: Int = 0, type: Int = 0) {
        // No page argument is sent, only totalDay and type, both defaulting to 0. The fetched page
        // is merged into whatever list is already in state.
        requestWithState(
            request = {
                apiService.getPlansData(
                    totalDay = totalDay, type = type
                )
            },
            onSuccess = { plansData ->
                // 使用扩展函数进行列表状态更新
                updateListState {
                    // Pages are appended, never replaced, and the total is the server's count. hasMore holds
                    // only while a page is full: with pageSize 10, a page of 10 keeps it true and
                    // a page of 7 sets it false.
                    currentList.copy(
                        list = currentList.list + plansData.list,
                        hasMore = plansData.list.size >= currentList.pageSize,
                        error = null,
                        total = plansData.total
                    )
                }
                LogManager.d("HomeViewModel %s", "加载计划数据成功，共 ${getCurrentUiState()?.plansDataList?.total} 条")
            },
            onError = { e, message ->
                LogManager.e("HomeViewModel %s", message, e)
            },
            silentOnLoading = true,
            logTag = "HomeViewModel"
        )
    }

    /**
     * 刷新列表
     */
    fun refreshList(totalDay: Int = 0, type: Int = 0) {
        // 使用扩展函数重置列表状态
        resetListState()
        // The reset runs before the load so the appended page lands on an empty list. showInfo
        // fires right away and does not wait for the request.
        loadPlansData(totalDay, type)
        showInfo("刷新列表")
    }

    /**
     * 加载更多列表数据
     */
    fun loadMorePlansData(totalDay: Int = 0, type: Int = 0) {
        // 使用扩展函数检查是否可以加载更多
        if (!checkListCanLoadMore()) return

        // 更新为加载更多状态
        updateListState { setLoading() }

        // This runs only after the can-load-more check passed and the list was marked as loading.
        // The new page is appended to the existing entries.
        loadPlansData(totalDay, type)
        showInfo("正在加载更多")
    }

    // ==================== 公共方法 - 地理信息相关 ====================
    /**
     * 调用地理信息接口
     */
    fun callGeoApi(latitude: Double, longitude: Double) {
        // The geo lookup runs in viewModelScope. A failure in the request, in dataOrThrow or in
        // the DataStore reads reaches the outer catch and is only logged, with no user-facing
        // error.
        viewModelScope.launch {
            LogManager.d("HomeViewModel %s", "开始调用地理信息接口: ($latitude, $longitude)")
            try {
                val geoResponse = apiService.getGeoInfo(latitude, longitude)

                // When the response is not successful, nothing is stored and the state is left as
                // it is; only the error log below runs.
                if (geoResponse.isSuccess) {
                    val geoData = geoResponse.dataOrThrow
                    // 更新DataStore中的地理信息
                    dataStoreRepository.updateGeoInfo(geoData)
                    // 从DataStore获取完整信息用于初始化
                    val selectedCityName = DataStoreManager.getValue(CommonPreferenceKeys.SELECTED_CITY_NAME)
                    // These values are read after updateGeoInfo has run, so they include whatever
                    // that call wrote along with any earlier city selection.
                    val selectedCityLat = DataStoreManager.getValue(CommonPreferenceKeys.SELECTED_CITY_LAT)
                    val selectedCityLng = DataStoreManager.getValue(CommonPreferenceKeys.SELECTED_CITY_LNG)
                    val selectedCityId = DataStoreManager.getValue(CommonPreferenceKeys.SELECTED_CITY_ID)

                    // 更新UI状态显示地理信息
                    updateState { state ->
                        if (state is UiState.Success) {
                            // Stored values win over the geo data: a blank name or a coordinate of
                            // exactly 0.0 counts as unset and is replaced. With stored lat 0.0 and
                            // geo lat 31.2 the result is 31.2; with stored lat 39.9 it stays 39.9.
                            UiState.Success(
                                state.data.copy(
                                    selectedCity = selectedCityName.ifBlank { geoData.city },
                                    selectedCityLat = if (selectedCityLat == 0.0) geoData.lat else selectedCityLat,
                                    selectedCityLng = if (selectedCityLng == 0.0) geoData.lng else selectedCityLng,
                                    selectedCityAddress = geoData.address,
                                    selectedCityZoneId = geoData.zoneId,
                                    toastMessage = "地理信息更新: ${geoData.city}"
                                )
                            )
                        } else {
                            // When the state is not Success, a new HomeUiState is built, and every
                            // field not listed keeps its default value.
                            UiState.Success(
                                HomeUiState(
                                    selectedCity = selectedCityName.ifBlank { geoData.city },
                                    selectedCityLat = if (selectedCityLat == 0.0) geoData.lat else selectedCityLat,
                                    selectedCityLng = if (selectedCityLng == 0.0) geoData.lng else selectedCityLng,
                                    selectedCityAddress = geoData.address,
                                    selectedCityZoneId = geoData.zoneId,
                                    toastMessage = "地理信息更新: ${geoData.city}"
                                )
                            )
                        }
                    }
                    // 处理新的地理信息
                    LogManager.d(
                        "HomeViewModel %s", "地理信息接口调用成功: ${geoData.city} - ${geoData.address} (区域ID: ${geoData.zoneId})"
                    )

                    // 检查新的位置信息的zoneId是否与保存的初始zoneId相同
                    try {
                        val storedInitZoneId = dataStoreRepository.getInitZoneId()
                        // A reload happens only when the geo zone differs from the stored initial
                        // zone and that stored zone differs from the selected city id. With stored
                        // 5, geo 7 and selected 5 nothing reloads; with stored 5, geo 7 and
                        // selected 3 it reloads.
                        if (geoData.zoneId != storedInitZoneId && storedInitZoneId != selectedCityId) {
                            // 位置发生了变化，需要重新加载首页数据
                            LogManager.d(
                                "HomeViewModel %s", "检测到zone_id变化: $storedInitZoneId -> ${geoData.zoneId}，重新加载首页数据"
                            )

                            // 更新保存的初始zoneId
                            dataStoreRepository.setValue(CommonPreferenceKeys.INIT_ZONE_ID, geoData.zoneId)

                            // 使用新的zoneId重新调用首页接口
                            val homeResponse = apiService.getHomeIndex()
                            // INIT_ZONE_ID was already updated before this request, so a failed
                            // request here is not retried when the same zone comes back later.
                            if (homeResponse.isSuccess) {
                                val refreshedHomeData = homeResponse.dataOrThrow
                                // 更新首页数据
                                updateState { state ->
                                    if (state is UiState.Success) {
                                        UiState.Success(
                                            state.data.copy(
                                                homeIndexData = refreshedHomeData,
                                                toastMessage = "首页数据已根据新位置重新加载: ${geoData.city}"
                                            )
                                        )
                                    } else {
                                        // A state that is not Success is kept as it is, and the
                                        // refreshed home data is dropped in that case.
                                        state
                                    }
                                }

                                LogManager.d(
                                    "HomeViewModel %s", "使用新zone_id重新加载首页数据成功: ${geoData.zoneId}"
                                )
                                // showToast is used here, while the other paths in this class use
                                // showInfo.
                                showToast("已根据当前位置更新首页内容")

                                // 重新加载计划数据
                                if (refreshedHomeData.hotTags.isNotEmpty()) {
                                    LogManager.d("HomeViewModel %s", "位置变化后重新加载计划数据")
                                    // Unlike selectCity, this path does not call resetListState,
                                    // so the fetched plans are appended to the current list. It
                                    // also runs only when the refreshed data has hot tags.
                                    loadPlansData()
                                }
                            } else {
                                LogManager.e(
                                    "HomeViewModel %s", "使用新zone_id重新加载首页数据失败: ${homeResponse.msg}"
                                )
                            }
                        } else {
                            LogManager.d("HomeViewModel %s", "zone_id未变化(${storedInitZoneId})，无需重新加载首页数据")
                        }
                    } catch (e: Exception) {
                        // This inner catch keeps a failed zone check or reload from undoing the
                        // geo state already written above.
                        LogManager.e("HomeViewModel %s", "检查zone_id变化时发生异常，不影响地理信息更新", e)
                    }

                } else {
                    // This log uses geoResponse.message, while the home-index failure above logs
                    // homeResponse.msg.
                    LogManager.e("HomeViewModel %s", "地理信息接口调用失败: ${geoResponse.message}")
                }

            } catch (e: Exception) {
                val errorMsg = e.message ?: "未知错误"
                // Only the message text is logged, not the exception itself.
                LogManager.e("HomeViewModel %s", "地理信息接口调用异常", errorMsg)
            }
        }
    }
}
