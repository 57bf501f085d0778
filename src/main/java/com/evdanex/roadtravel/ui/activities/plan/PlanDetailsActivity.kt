/*
 * Shows one plan's details in Compose. onCreate styles the status bar, reads the plan and AI
 * request ids from the launching intent, installs the screen with a permission overlay, registers
 * the ViewModel's UI and navigation event streams with the base class, and only then calls
 * initialize with the ids.
 */
package com.evdanex.roadtravel.ui.activities.plan

import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.core.view.WindowCompat
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.base.BaseActivity
import com.evdanex.roadtravel.basiclibrary.permission.compose.GlobalPermissionOverlay
import com.evdanex.roadtravel.ui.activities.plan.screen.PlanDetailsScreen
import dagger.hilt.android.AndroidEntryPoint

/**
 * PlanDetailsActivity 行程详情 Activity
 * 使用 Jetpack Compose 实现 UI
 *
 * 功能包括：
 * - 显示行程详情
 * - 支持浅色状态栏模式
 */
@AndroidEntryPoint
class PlanDetailsActivity : Hilt_PlanDetailsActivity() {

    // ==================== 状态管理 ====================
    private val viewModel: PlanDetailsViewModel by viewModels()

    // ==================== 生命周期 ====================

    override fun onCreate(savedInstanceState: Bundle?) {
        // Hilt injects dependencies inside the generated base class's onCreate, so nothing that
        // uses injected members may run before this call.
        super.onCreate(savedInstanceState)

        // 配置浅色状态栏
        setupStatusBar()

        // 获取传递的参数
        val planId = intent.getIntExtra("plan_id", 0)
        // A missing plan_id falls back to 0 and a missing ai_reqid to an empty string, so
        // initialize never receives null.
        val aiReqId = intent.getStringExtra("ai_reqid") ?: ""
        LogManager.d("PlanDetailsActivity", "接收到: planId: $planId, aiReqId: $aiReqId")
        // 设置 Compose 内容
        setupContent {
            // The screen gets the same activity-scoped ViewModel that later receives the ids, so
            // state set by initialize reaches it.
            PlanDetailsScreen(viewModel = viewModel)
            // 添加全局权限状态覆盖层
            GlobalPermissionOverlay()
        }

        // 观察事件
        observeEvents(viewModel.uiEvents, viewModel.navigationEvents)

        // 处理传递的参数
        viewModel.initialize(planId, aiReqId)
    }

    /**
     * 配置状态栏为浅色模式（文字为黑色）
     */
    private fun setupStatusBar() {
        // 启用边到边显示
        enableEdgeToEdge()

        // 获取窗口插入控制器
        val windowInsetsController = WindowCompat.getInsetsController(
            window, window.decorView
        )

        // 设置状态栏文字为深色（黑色）
        windowInsetsController.isAppearanceLightStatusBars = true

        LogManager.d("PlanDetailsActivity", "状态栏配置完成 - 文字颜色设置为黑色")
    }
}
