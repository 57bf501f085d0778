/*
 * Hosts the profile Compose screen through a fragment-scoped view model. After the view is
 * created, it hands the view model's UI and navigation events to the base class's observer. It
 * overrides activity navigation so that one exact class name routes through navigateTo with a
 * constant, while all others go to the base handling. Any navigation failure is logged and shown
 * as a toast.
 */
package com.evdanex.roadtravel.ui.fragments.profile

import android.os.Bundle
import android.view.View

import androidx.compose.runtime.Composable
import androidx.fragment.app.viewModels

import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.base.BaseFragment
import com.evdanex.roadtravel.basiclibrary.navigation.core.NavigationConstants
import com.evdanex.roadtravel.basiclibrary.navigation.core.navigateTo

import dagger.hilt.android.AndroidEntryPoint

/**
 * 个人中心 Fragment
 * 使用 Jetpack Compose UI
 */
@AndroidEntryPoint
class ProfileFragment : Hilt_ProfileFragment() {

    /**
     * Lazily created on first access and scoped to this fragment's lifecycle.
     */
    private val viewModel: ProfileViewModel by viewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeEvents(viewModel.uiEvents, viewModel.navigationEvents)
    }

    override fun setupContent(): @Composable () -> Unit = {
        ProfileScreen(viewModel = viewModel)
    }
    
    /**
     * 重写导航方法，处理特定跳转
     */
    override fun navigateToActivity(className: String, params: Map<String, Any?>) {
        try {
            LogManager.d("ProfileFragment", "导航到Activity: $className")
            // This toast appears for every navigation, before any match is checked.
            showToast("准备跳转到: $className")
            
            // 对于收藏页面，使用特殊的导航方式
            if (className == "com.evdanex.roadtravel.ui.activities.favorite.FavoritePlansActivity") {
                LogManager.d("ProfileFragment", "匹配到收藏页面，开始跳转")
                showToast("开始跳转到收藏页面")
                // The params map is not forwarded on this path.
                requireActivity().navigateTo(NavigationConstants.ActivityClasses.FAVORITE_PLANS)
            } 
            // 对于其他页面，使用父类的默认处理
            else {
                LogManager.d("ProfileFragment", "未匹配到收藏页面，调用父类方法")
                super.navigateToActivity(className, params)
            }
        } catch (e: Exception) {
            // The catch covers the super call too. A null message shows as "null" in the toast.
            LogManager.e("ProfileFragment", "导航失败", e)
            showToast("页面跳转失败: ${e.message}")
        }
    }
}
