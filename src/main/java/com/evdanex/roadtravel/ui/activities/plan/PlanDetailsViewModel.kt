/*
 * Loads a plan's details and its route polyline from the repository and holds them, together with
 * the top-area display mode, in one immutable UI state that every method replaces through copy.
 * Calling initialize starts two independent coroutines, so the details and the route can arrive in
 * either order. Each load owns its own loading flag and error field and copies only those fields.
 * This means one result never wipes the other. One-shot feedback goes out as toast UI events and a
 * back navigation event rather than through state.
 */
package com.evdanex.roadtravel.ui.activities.plan

import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.base.BaseViewModel
import com.evdanex.roadtravel.basiclibrary.mvvm.state.NavigationEvent
import com.evdanex.roadtravel.basiclibrary.mvvm.state.Resource
import com.evdanex.roadtravel.basiclibrary.mvvm.state.UiEvent
import com.evdanex.roadtravel.ui.activities.plan.models.MapV2Response
import com.evdanex.roadtravel.ui.activities.plan.models.PlanDetailData
import com.evdanex.roadtravel.ui.activities.plan.repository.PlanRepository

import javax.inject.Inject

/**
 * 行程详情页面ViewModel
 *
 * 负责管理行程详情页面的UI状态、数据加载和交互事件处理。
 * 使用UiEvent/NavigationEvent处理一次性事件。
 *
 * 主要功能：
 * - 行程详情数据加载和管理
 * - 顶部区域显示模式切换（轮播图/地图）
 * - 错误处理和加载状态管理
 */
class PlanDetailsViewModel @Inject constructor(
    private val planRepository: PlanRepository
) : BaseViewModel<PlanDetailsViewModel.PlanDetailsUiState>() {

    companion object {
        private const val TAG = "PlanDetailsViewModel"
        
        /**
         * 默认配置常量
         */
        const val DEFAULT_DETAILS_HEIGHT_RATIO = 0.6f  // 默认详情区域高度比例
        const val CAROUSEL_HEIGHT_DP = 210             // 轮播图区域高度（dp）
        const val MAP_HEIGHT_DP = 320                  // 地图区域高度（dp）
        const val DETAILS_OFFSET_DP = 8                // 详情区域偏移量（dp）
    }

    /**
     * 顶部显示模式枚举
     */
    enum class TopDisplayMode {
        CAROUSEL, // 轮播图模式
        MAP       // 地图模式（显示行程路线）
    }

    /**
     * 行程详情页面UI状态数据类
     *
     * 包含页面的所有UI状态信息，包括加载状态、显示模式、数据内容和错误信息等。
     *
     * @param isLoading 是否正在加载行程详情数据
     * @param topDisplayMode 顶部区域显示模式（轮播图/地图）
     * @param planDetails 行程详情数据
     * @param planPolyline 行程线路数据
     * @param isLoadingPolyline 是否正在加载行程线路数据
     * @param detailsHeightRatio 下部详情区域的高度比例
     * @param isDragging 是否正在拖拽
     * @param error 错误信息，当加载失败时显示
     * @param polylineError 线路加载错误信息
     */
    data class PlanDetailsUiState(
        val isLoading: Boolean = false,
        val topDisplayMode: TopDisplayMode = TopDisplayMode.MAP, // 默认显示地图
        val planDetails: PlanDetailData? = null,
        val planPolyline: MapV2Response? = null,
        val isLoadingPolyline: Boolean = false,
        val detailsHeightRatio: Float = DEFAULT_DETAILS_HEIGHT_RATIO,
        val isDragging: Boolean = false,
        val error: String? = null,
        val polylineError: String? = null
    )

    /**
     * 创建初始状态
     *
     * 返回页面的初始UI状态
     */
    override fun createInitialState(): PlanDetailsUiState {
        /**
         * With the defaults, nothing shows as loading and both data fields are null until
         * initialize runs. The top area starts in MAP mode and the details ratio is 0.6f.
         */
        return PlanDetailsUiState()
    }

    /**
     * 初始化页面数据
     *
     * 加载行程详情和线路数据。
     *
     * @param planId 行程ID
     * @param aiReqId AI请求ID（可选）
     */
    fun initialize(planId: Int = 0, aiReqId: String? = null) {
        // When called with no arguments, planId is 0 and aiReqId is null, and both are passed
        // unchanged to both loads.
        LogManager.d(TAG, "初始化行程详情页面，planId: $planId")
        // Both calls return at once after launching their coroutines, so the route request does
        // not wait for the details request.
        loadPlanDetails(planId, aiReqId)
        loadPlanPolyline(planId, aiReqId)
    }

    /**
     * 加载行程详情数据
     *
     * 通过仓库获取行程详情信息。
     * 更新UI状态以显示加载状态，成功后更新详情数据，失败时显示错误信息。
     *
     * @param planId 行程ID
     * @param aiReqId AI请求ID（可选）
     */
    private fun loadPlanDetails(planId: Int, aiReqId: String?) {
        launch {
            try {
                // Clearing error first keeps a retry from showing a stale message. planDetails is
                // not cleared, so previously loaded data stays in state while reloading.
                updateState { copy(isLoading = true, error = null) }
                LogManager.d(TAG, "开始加载行程详情，planId: $planId")

                // Only Success and Error change state; a Loading result falls through without
                // touching any field.
                when (val result = planRepository.getPlanDetail(planId, aiReqId)) {
                    is Resource.Success -> {
                        updateState {
                            copy(
                                isLoading = false,
                                planDetails = result.data
                            )
                        }
                        LogManager.d(TAG, "行程详情数据加载成功")
                    }
                    is Resource.Error -> {
                        LogManager.e(TAG, "加载行程详情失败: ${result.message}")
                        // The message is kept in state for the page to show and is also sent once
                        // as a toast below. For example, a message of "timeout" becomes error
                        // "加载失败：timeout".
                        updateState {
                            copy(
                                isLoading = false,
                                error = "加载失败：${result.message}"
                            )
                        }
                        sendUiEvent(UiEvent.ShowToast("加载行程详情失败：${result.message}"))
                    }
                    is Resource.Loading -> {
                    }
                }
            } catch (e: Exception) {
                // This catches exceptions thrown by the repository call itself. The toast here
                // carries no detail, while the state error interpolates e.message, which reads
                // "加载失败：null" when the exception has no message.
                LogManager.e(TAG, "加载行程详情异常", e)
                updateState {
                    copy(
                        isLoading = false,
                        error = "加载失败：${e.message}"
                    )
                }
                sendUiEvent(UiEvent.ShowToast("加载行程详情失败"))
            }
        }
    }

    /**
     * 加载行程线路数据
     *
     * 通过仓库获取行程线路信息，成功后更新线路数据，失败时显示错误信息。
     *
     * @param planId 行程ID
     * @param aiReqId AI请求ID（可选）
     */
    fun loadPlanPolyline(planId: Int, aiReqId: String? = null) {
        // Unlike loadPlanDetails this is public, so it can be called on its own to reload just the
        // route. It reads and writes only isLoadingPolyline, planPolyline and polylineError.
        launch {
            try {
                // polylineError is reset for the same reason as error in the details load. The
                // previous planPolyline stays in state until the new result replaces it.
                updateState { copy(isLoadingPolyline = true, polylineError = null) }
                LogManager.d(TAG, "开始加载行程路线，planId: $planId")

                when (val result = planRepository.getPlanPolyline(planId, aiReqId)) {
                    is Resource.Success -> {
                        updateState {
                            copy(
                                isLoadingPolyline = false,
                                planPolyline = result.data
                            )
                        }
                        LogManager.d(TAG, "行程路线数据加载成功")
                    }
                    is Resource.Error -> {
                        LogManager.e(TAG, "加载行程路线失败: ${result.message}")
                        updateState {
                            copy(
                                isLoadingPolyline = false,
                                polylineError = "加载失败：${result.message}"
                            )
                        }
                        // The failure is both kept in polylineError and shown once as a toast,
                        // mirroring the details load.
                        sendUiEvent(UiEvent.ShowToast("加载行程路线失败：${result.message}"))
                    }
                    is Resource.Loading -> {
                    }
                }
            } catch (e: Exception) {
                LogManager.e(TAG, "加载行程路线异常", e)
                updateState {
                    copy(
                        isLoadingPolyline = false,
                        polylineError = "加载失败：${e.message}"
                    )
                }
                sendUiEvent(UiEvent.ShowToast("加载行程路线失败"))
            }
        }
    }

    /**
     * 切换到轮播图模式
     */
    fun switchToCarouselMode() {
        LogManager.d(TAG, "切换到轮播图模式")
        // Entering carousel mode also forces isDragging to false. Switching back to map mode
        // leaves isDragging as it is.
        updateState { copy(topDisplayMode = TopDisplayMode.CAROUSEL, isDragging = false) }
    }

    fun switchToMapMode() {
        LogManager.d(TAG, "切换到地图模式")
        updateState { copy(topDisplayMode = TopDisplayMode.MAP) }
    }

    fun toggleTopDisplayMode() {
        // The switch is decided from the state at call time, so MAP goes to CAROUSEL, clearing
        // isDragging, and CAROUSEL goes to MAP.
        when (currentState.topDisplayMode) {
            TopDisplayMode.CAROUSEL -> switchToMapMode()
            TopDisplayMode.MAP -> switchToCarouselMode()
        }
    }

    /**
     * 处理返回按钮点击事件
     *
     * 发送返回导航事件
     */
    fun onBackPressed() {
        LogManager.d(TAG, "返回按钮点击")
        // Back is sent as a navigation event rather than stored in state, so it is delivered once
        // and does not repeat when state is re-read.
        sendNavigationEvent(NavigationEvent.Back)
    }

    /**
     * 处理分享按钮点击事件
     *
     * 显示分享功能的Toast提示（功能开发中）
     */
    fun onShareClicked() {
        LogManager.d(TAG, "分享按钮点击")
        // Only a toast is sent; no state field changes.
        sendUiEvent(UiEvent.ShowToast("分享功能开发中"))
    }

    /**
     * 处理收藏按钮点击事件
     *
     * 显示收藏功能的Toast提示（功能开发中）
     */
    fun onFavoriteClicked() {
        LogManager.d(TAG, "收藏按钮点击")
        // As with sharing, this sends a toast and leaves state untouched.
        sendUiEvent(UiEvent.ShowToast("收藏功能开发中"))
    }

}
