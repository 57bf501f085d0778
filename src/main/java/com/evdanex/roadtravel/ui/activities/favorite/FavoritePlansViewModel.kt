/*
 * Backs the favorites screen by exposing a paged list of favorite plans from the repository, and
 * turns user actions into API calls, toasts, app-wide events and navigation events. The pager's
 * factory stores each new FavoritePagingSource in a field. Unfavoriting and refresh both
 * invalidate that stored source, so the pager builds a fresh one and reloads. The UI state holds
 * only a default value, and the list contents travel through pagingFlow.
 */
package com.evdanex.roadtravel.ui.activities.favorite

import android.content.Context

import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn

import com.evdanex.roadtravel.basiclibrary.auth.wechat.WeChatUserManager
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.base.BaseViewModel
import com.evdanex.roadtravel.basiclibrary.mvvm.state.NavigationEvent
import com.evdanex.roadtravel.basiclibrary.mvvm.state.UiState
import com.evdanex.roadtravel.basiclibrary.network.ApiService
import com.evdanex.roadtravel.basiclibrary.network.NetworkManager
import com.evdanex.roadtravel.common.events.AppEvent
import com.evdanex.roadtravel.common.events.AppEventBus
import com.evdanex.roadtravel.ui.activities.favorite.models.FavoriteListItem
import com.evdanex.roadtravel.ui.activities.favorite.repository.FavoriteRepository

import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject

import kotlinx.coroutines.flow.Flow

/**
 * 收藏行程页面的ViewModel
 * 负责收藏列表的加载、取消收藏、导航等业务逻辑
 */
@HiltViewModel
class FavoritePlansViewModel @Inject constructor(
    @param:ApplicationContext private val context: Context,
    private val favoriteRepository: FavoriteRepository
) : BaseViewModel<UiState<FavoritePlansUiState>>() {

    companion object {
        private const val TAG = "FavoritePlansViewModel"
        /**
         * Used for both the page size and the initial load, so the first request asks for 20 items
         * instead of Paging's default of three pages.
         */
        private const val PAGE_SIZE = 20
    }

    /**
     * API服务
     */
    private val apiService: ApiService = NetworkManager.getApiService(context)
    /**
     * 微信用户管理器
     */
    private val weChatUserManager = WeChatUserManager.getInstance()


    /** 当前分页数据源，失效后列表重新加载 */
    private var pagingSource: FavoritePagingSource? = null

    /**
     * 分页数据流
     * 缓存PagingData以避免配置变更时重复加载
     */
    val pagingFlow: Flow<PagingData<FavoriteListItem>> = Pager(
        config = PagingConfig(
            pageSize = PAGE_SIZE,
            enablePlaceholders = false,
            initialLoadSize = PAGE_SIZE
        ),
        pagingSourceFactory = {
            FavoritePagingSource(
                favoriteRepository = favoriteRepository
            ).also { pagingSource = it }
        }
    ).flow.cachedIn(viewModelScope)

    init {
        LogManager.d(TAG, "FavoritePlansViewModel 初始化")
    }

    /**
     * Starts as Success with a default state that is not loading and has no data and no error.
     */
    override fun createInitialState(): UiState<FavoritePlansUiState> {
        return UiState.Success(FavoritePlansUiState())
    }


    /**
     * 取消收藏行程
     * @param item 要取消收藏的行程
     */
    fun toggleFavorite(item: FavoriteListItem) {
        // The toast, the list reload and the FavoritesChanged event run only after unCollectPlan
        // returns without throwing. Any exception skips them, shows the failure toast and leaves
        // the list as it was.
        launch {
            try {
                LogManager.d(TAG, "取消收藏: id=${item.id}, subject=${item.subject}")

                // 调用API取消收藏
                apiService.unCollectPlan(item.id)

                showToast("已取消收藏")
                // 重新加载列表，被取消的行程离开列表
                pagingSource?.invalidate()

                // 发送收藏变更事件
                AppEventBus.tryEmit(AppEvent.FavoritesChanged(TAG, "remove", item.id))

            } catch (e: Exception) {
                LogManager.e(TAG, "取消收藏失败", e)
                showToast("取消收藏失败")
            }
        }
    }

    /**
     * 导航到行程详情
     * @param item 行程项目
     */
    fun navigateToPlanDetail(item: FavoriteListItem) {
        LogManager.d(TAG, "跳转到行程详情: id=${item.id}, subject=${item.subject}")

        // The target is a fully qualified class name string, so moving or renaming
        // PlanDetailsActivity is not caught at compile time.
        sendNavigationEvent(
            NavigationEvent.ToActivity(
                className = "com.evdanex.roadtravel.ui.activities.plan.PlanDetailsActivity",
                params = mapOf("plan_id" to item.id, "ai_reqid" to "")
            )
        )
    }

    /**
     * 返回按钮点击处理
     */
    fun onBackPressed() {
        LogManager.d(TAG, "返回按钮点击")
        sendNavigationEvent(NavigationEvent.Back)
    }

    /**
     * 刷新收藏列表
     * 由PagingLazyColumn自动处理下拉刷新
     */
    fun refresh() {
        LogManager.d(TAG, "刷新收藏列表")
        // The factory has not run before pagingFlow is first collected, so pagingSource is still
        // null and this does nothing. After that, invalidating makes the pager call the factory
        // again, which replaces the stored source.
        pagingSource?.invalidate()
    }

}
