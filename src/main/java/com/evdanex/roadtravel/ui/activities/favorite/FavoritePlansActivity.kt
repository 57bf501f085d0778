/*
 * Shows the list of favorite plans: the activity gets its view model, draws the Compose screen
 * inside a gradient background, and passes the view model's UI and navigation event streams to the
 * base class. Navigation requests for the plan details class are rebuilt as typed parameters
 * carrying the plan id and request id, and every other class name goes to the base handling.
 */
package com.evdanex.roadtravel.ui.activities.favorite

import android.os.Bundle
import androidx.activity.viewModels
import com.evdanex.roadtravel.basiclibrary.mvvm.base.BaseActivity
import com.evdanex.roadtravel.basiclibrary.navigation.core.NavigationConstants
import com.evdanex.roadtravel.basiclibrary.navigation.core.NavigationManager
import com.evdanex.roadtravel.basiclibrary.navigation.models.NavigationParams
import com.evdanex.roadtravel.ui.components.background.GradientBackground
import dagger.hilt.android.AndroidEntryPoint

/**
 * 收藏攻略列表界面
 * 使用Jetpack Compose实现
 */
@AndroidEntryPoint
class FavoritePlansActivity : Hilt_FavoritePlansActivity() {

    private val viewModel: FavoritePlansViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupContent {
            GradientBackground {
                FavoritePlansScreen(
                    viewModel = viewModel
                )
            }
        }

        // 观察UI事件和导航事件
        observeEvents(
            uiEvents = viewModel.uiEvents,
            navigationEvents = viewModel.navigationEvents
        )
    }

    /**
     * 重写导航处理，支持导航到攻略详情页
     */
    override fun navigateToActivity(className: String, params: Map<String, Any?>) {
        // The match compares the exact fully qualified class name string, so any other string,
        // even another spelling of the same class, falls through to the base handling.
        when (className) {
            "com.evdanex.roadtravel.ui.activities.plan.PlanDetailsActivity" -> {
                // A missing plan_id, or one that is not an Int (for example the Long 5L or the
                // String "5"), becomes 0 through the safe cast.
                val planId = params["plan_id"] as? Int ?: 0
                val aiReqId = params["ai_reqid"] as? String ?: ""
                val navigationParams = NavigationParams.builder()
                    .putInt("plan_id", planId)
                    .putString("ai_reqid", aiReqId)
                    .build()
                NavigationManager.navigateToActivity(
                    this,
                    NavigationConstants.ActivityClasses.PLAN_DETAILS,
                    navigationParams
                )
            }
            else -> super.navigateToActivity(className, params)
        }
    }
}
