/*
 * Passes app events from a collected flow to HomeViewModel. A favorites change reloads plans. A
 * city change sets the city name and then refreshes the home data. A location event is wrapped in
 * LocationData and goes through the same location handling as a device fix. All other events are
 * ignored here. The next event is not delivered until emit returns.
 */
package com.evdanex.roadtravel.ui.fragments.home

import com.evdanex.roadtravel.basiclibrary.location.model.LocationData
import com.evdanex.roadtravel.basiclibrary.location.model.LocationType
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.common.events.AppEvent

import kotlinx.coroutines.flow.FlowCollector

/**
 * 首页事件收集器
 *
 * 处理事件总线中的各种事件
 * 处理事件包括：FavoritesChanged、CityChanged、LocationSuccess
 */
class HomeEventCollector(
    private val viewModel: HomeViewModel
) : FlowCollector<AppEvent> {

    override suspend fun emit(value: AppEvent) {
        // Unmatched event types fall through to the empty branches, so nothing is thrown for them.
        when (value) {
            is AppEvent.FavoritesChanged -> {
                LogManager.d("HomeViewModel %s", "收到收藏变更事件: action=${value.action}, planId=${value.planId}")
                // Only the plans are reloaded here, not the whole home data.
                viewModel.loadPlansData()
            }
            is AppEvent.CityChanged -> {
                LogManager.d("HomeViewModel %s", "收到城市变更事件: ${value.cityName}")
                viewModel.updateCityName(value.cityName)
                viewModel.refreshHomeData()
            }
            is AppEvent.LocationSuccess -> {
                LogManager.d("HomeViewModel %s", "收到定位成功事件: ${value.cityName} (${value.latitude}, ${value.longitude})")
                // 将位置事件转换为 LocationData 并处理
                val locationData = LocationData(
                    value.latitude,
                    value.longitude,
                    0f,
                    0.0,
                    0f,
                    0f,
                    System.currentTimeMillis(),
                    "",
                    "",
                    value.cityName,
                    "",
                    "",
                    "",
                    "",
                    LocationType.NETWORK,
                    value.source
                )
                // The LocationData above keeps only the event's coordinates, city name and source.
                // Its type is fixed to NETWORK, it carries the current time, and its other numbers
                // are zero and its other strings are empty.
                viewModel.handleLocationResult(locationData)
            }

            is AppEvent.ShowBindPhoneDialog -> {
                // 绑定手机弹窗事件在此不处理
            }
            else -> {
                // FavoriteStatusChanged、LoginStateChanged 由 HomeViewModel.observeFavoriteEvents 处理
            }
        }
    }

}
