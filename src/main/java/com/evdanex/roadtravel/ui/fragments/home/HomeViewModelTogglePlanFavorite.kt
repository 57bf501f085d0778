/*
 * Toggles a plan's favorite state on the server and mirrors the result locally. It first requires
 * a WeChat login, then takes the newest copy of the plan from the current Success state, matched
 * by aiReqid, and falls back to the passed item. That copy's isOwn decides between collect and
 * uncollect. On success it updates favoriteRepository, then the UI state, then shows a toast; on
 * failure it only logs and toasts.
 */
package com.evdanex.roadtravel.ui.fragments.home

import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.state.UiState
import com.evdanex.roadtravel.ui.fragments.home.models.PlanItem

/**
 * Plan 收藏/取消收藏功能
 */
suspend fun HomeViewModel.togglePlanFavorite(planItem: PlanItem) {
    try {
        LogManager.d("HomeViewModel %s", "切换计划喜欢状态: ${planItem.subject} (aiReqid: ${planItem.aiReqid})")

        // 检查用户登录状态
        if (!weChatUserManager.isWeChatLoggedIn()) {
            LogManager.d("HomeViewModel %s", "用户未登录，无法收藏")
            showToast("请先登录后再收藏")
            return
        }

        // 从 currentState 中获取最新的 planItem 数据（包含最新的 isOwn 和 planId）
        val currentPlanItem = when (val state = currentState) {
            is UiState.Success -> {
                // 从 plansData 中找到对应的 planItem
                val plansData = state.data.plansData
                // The state copy is used because the passed item can be stale, for example when it
                // still lacks the planId assigned by an earlier collect.
                plansData?.list?.find { it.aiReqid == planItem.aiReqid }
            }
            else -> null
        } ?: planItem // 如果 currentState 中找不到，使用传入的 planItem

        // 使用从 currentState 中获取的最新数据
        val currentIsOwn = currentPlanItem.isOwn
        // Uncollect needs this planId from the state copy, while collect is keyed only by aiReqid.
        val currentPlanId = currentPlanItem.planId

        LogManager.d("HomeViewModel %s", "当前收藏状态: isOwn=$currentIsOwn, planId=$currentPlanId")

        if (!currentIsOwn) {
            // 未收藏状态 -> 收藏
            val result = apiService.collectPlan(planItem.aiReqid)
            if (result.isSuccess) {
                // If this throws, the outer catch shows the generic failure toast.
                val plan = result.getDataOrThrow()
                LogManager.d("HomeViewModel %s", "收藏成功，返回ID: ${plan.id}")

                // 更新本地收藏列表（使用从 plan 接口返回的 id 作为 planId）
                favoriteRepository.addFavorite(planItem.copy(planId = plan.id, isOwn = true))

                // 更新 UI 状态
                updatePlanFavoriteStatus(planItem, isFavorite = true, newPlanId = plan.id)

                showToast("已添加到收藏")
            } else {
                LogManager.e("HomeViewModel %s", "收藏失败: ${result.message}")
                showToast("收藏失败: ${result.message}")
            }
        } else {
            // 已收藏状态 -> 取消收藏
            val result = apiService.unCollectPlan(currentPlanId)
            if (result.isSuccess) {
                LogManager.d("HomeViewModel %s", "取消收藏成功")

                // 更新本地收藏列表
                favoriteRepository.removeFavorite(planItem)

                // 更新 UI 状态
                updatePlanFavoriteStatus(planItem, isFavorite = false, newPlanId = 0)

                showToast("已取消收藏")
            } else {
                LogManager.e("HomeViewModel %s", "取消收藏失败: ${result.message}")
                showToast("取消收藏失败: ${result.message}")
            }
        }
    } catch (e: Exception) {
        // Any exception from the API or repository calls ends here, and it skips the local
        // updates.
        LogManager.e("HomeViewModel %s", "切换计划喜欢状态失败", e)
        showToast("操作失败，请重试")
    }
}
