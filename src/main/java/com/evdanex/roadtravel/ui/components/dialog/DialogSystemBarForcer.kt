package com.evdanex.roadtravel.ui.components.dialog

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowInsetsControllerCompat

/**
 * 다이얼로그 내부에서 시스템 바 색상을 강제로 지정하는 유틸리티
 */
object DialogSystemBarForcer {

    /**
     * 다이얼로그 내부에서 네비게이션 바 색상을 밝게 강제 지정
     *
     * 이 함수는 다른 설정을 무시하고 명시적으로 밝은 색상을 지정합니다.
     *
     * 사용법:
     * ```
     * Dialog(...) {
     *     DialogSystemBarForcer.ForceLightNavigationBar()
     *     // 다이얼로그 내용
     * }
     * ```
     */
    @Composable
    fun ForceLightNavigationBar() {
        val context = LocalContext.current
        val view = LocalView.current
        // Safe cast: when the context is not an Activity, this is null; inside a dialog the
        // dialog's own window is used instead.
        val activity = context as? Activity
        val targetWindow = (view.parent as? DialogWindowProvider)?.window ?: activity?.window

        // Keyed on Unit, so this runs once when entering composition, not on recomposition; the
        // change stays on the target window.
        LaunchedEffect(Unit) {
            targetWindow?.let { window ->
                val insetsController = WindowInsetsControllerCompat(
                    window,
                    window.decorView
                )
                // 네비게이션 바를 밝은 모드로 (어두운 아이콘, 밝은 배경용)
                insetsController.setAppearanceLightNavigationBars(true)
            }
        }
    }

    /**
     * 다이얼로그 내부에서 상태바 색상을 밝게 강제 지정
     */
    @Composable
    fun ForceLightStatusBar() {
        val context = LocalContext.current
        val activity = context as? Activity
        val targetWindow = (LocalView.current.parent as? DialogWindowProvider)?.window ?: activity?.window

        LaunchedEffect(Unit) {
            targetWindow?.let { window ->
                val insetsController = WindowInsetsControllerCompat(
                    window,
                    window.decorView
                )
                // 상태바를 밝은 모드로 (어두운 아이콘, 밝은 배경용)
                insetsController.setAppearanceLightStatusBars(true)
            }
        }
    }

    /**
     * 다이얼로그 내부에서 상하 시스템바를 모두 밝게 강제 지정
     */
    @Composable
    fun ForceLightSystemBars() {
        val context = LocalContext.current
        val activity = context as? Activity
        val targetWindow = (LocalView.current.parent as? DialogWindowProvider)?.window ?: activity?.window

        LaunchedEffect(Unit) {
            targetWindow?.let { window ->
                val insetsController = WindowInsetsControllerCompat(
                    window,
                    window.decorView
                )
                // Property setters do the same as the setAppearance calls; both bars change in one
                // effect.
                insetsController.isAppearanceLightStatusBars = true
                insetsController.isAppearanceLightNavigationBars = true
            }
        }
    }

    /**
     * 다이얼로그 내부에서 하단 네비게이션 바 색상을 어둡게 강제 지정
     *
     * 어두운 배경에서 사용합니다.
     */
    @Composable
    fun ForceDarkNavigationBar() {
        val context = LocalContext.current
        val activity = context as? Activity
        val targetWindow = (LocalView.current.parent as? DialogWindowProvider)?.window ?: activity?.window

        LaunchedEffect(Unit) {
            // False asks for light icons on the navigation bar.
            targetWindow?.let { window ->
                val insetsController = WindowInsetsControllerCompat(
                    window,
                    window.decorView
                )
                // 네비게이션 바를 어두운 모드로 (밝은 아이콘, 어두운 배경용)
                insetsController.setAppearanceLightNavigationBars(false)
            }
        }
    }
}
