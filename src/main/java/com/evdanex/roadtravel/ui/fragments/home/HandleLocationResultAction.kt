/*
 * Applies a location fix to the home screen state. The city label falls back from city to district
 * and then to a fixed placeholder. A city name and coordinates saved in DataStore take priority
 * over the fix when the state is built. The raw fix is then saved as the initial location, and any
 * failure there is only logged. Last, geo data is requested for the fix's coordinates.
 */
package com.evdanex.roadtravel.ui.fragments.home

import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreManager
import com.evdanex.roadtravel.basiclibrary.datastore.model.CommonPreferenceKeys
import com.evdanex.roadtravel.basiclibrary.location.model.LocationData
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.state.UiState

/**
 * 定位结果更新动作
 *
 * 使用方式：直接调用，触发动作执行
 */
class HandleLocationResultAction(
    private val location: LocationData,
    private val viewModel: HomeViewModel
) {

    /**
     * 触发定位结果更新
     */
    suspend operator fun invoke() {
        // This label feeds lastAction and the saved initial info even when a saved city name is
        // what gets displayed.
        val locationCity = location.city ?: location.district ?: "未知城市"

        // 优先使用当前选中的城市（从DataStore恢复）
        val savedCityName = DataStoreManager.getValue(CommonPreferenceKeys.SELECTED_CITY_NAME)
        // A saved coordinate of exactly 0.0 counts as unset below; for example, savedLat 0.0 with
        // a fix latitude of 31.2 shows 31.2. Latitude and longitude are checked separately.
        val savedLat = DataStoreManager.getValue(CommonPreferenceKeys.SELECTED_CITY_LAT)
        val savedLng = DataStoreManager.getValue(CommonPreferenceKeys.SELECTED_CITY_LNG)

        // An existing Success state keeps its other fields through copy. Any other state is
        // replaced by a new HomeUiState that has only these four fields set.
        viewModel.updateState { val currentState = this
            when (currentState) {
                is UiState.Success -> {
                    UiState.Success(
                        currentState.data.copy(
                            // 优先使用DataStore中保存的城市，其次才是从定位服务获取的城市
                            cityName = if (savedCityName.isNullOrBlank()) locationCity else savedCityName,
                            latitude = if (savedLat == 0.0) location.latitude else savedLat,
                            longitude = if (savedLng == 0.0) location.longitude else savedLng,
                            lastAction = "定位成功: $locationCity"
                        )
                    )
                }

                else -> UiState.Success(
                    HomeUiState(
                        cityName = if (savedCityName.isNullOrBlank()) locationCity else savedCityName,
                        latitude = if (savedLat == 0.0) location.latitude else savedLat,
                        longitude = if (savedLng == 0.0) location.longitude else savedLng,
                        lastAction = "定位成功: $locationCity"
                    )
                )
            }
        }

        // 更新初始化位置信息
        try {
            // This stores the raw fix, not the saved city, so the stored initial location can
            // differ from the one shown in state.
            viewModel.dataStoreRepository.updateInitLocationInfo(
                zoneName = locationCity,
                lat = location.latitude,
                lng = location.longitude
            )
            LogManager.d("HomeViewModel %s", "已更新初始化位置信息: $locationCity")
        } catch (e: Exception) {
            // The state update has already happened, and the geo call below still runs after this
            // failure.
            LogManager.e("HomeViewModel %s", "更新初始化位置信息失败", e)
        }

        LogManager.d("HomeViewModel %s", "定位成功: $locationCity (${location.latitude}, ${location.longitude})")

        // This uses the fix's coordinates, not the saved ones that may be shown in state.
        viewModel.callGeoApi(location.latitude, location.longitude)
    }

}
