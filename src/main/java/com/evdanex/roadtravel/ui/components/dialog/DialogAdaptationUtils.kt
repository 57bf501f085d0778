package com.evdanex.roadtravel.ui.components.dialog

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * 다이얼로그 시스템 바 적응을 위한 유틸리티
 */
object DialogAdaptationUtils {
    /**
     * 현재 디바이스가 네비게이션 바 적응이 필요한지 판단
     *
     * 네비게이션 바 높이가 0보다 크면 적응이 필요합니다.
     *
     * @return 네비게이션 바 적응 필요 여부
     */
    @Composable
    fun needsNavigationBarAdaptation(): Boolean {
        // Strictly greater than zero, so a reported height of exactly 0.dp means no adaptation.
        return getNavigationBarHeight() > 0.dp
    }

    /**
     * 현재 디바이스가 상태바 적응이 필요한지 판단
     *
     * 상태바 높이가 0보다 크면 적응이 필요합니다.
     *
     * @return 상태바 적응 필요 여부
     */
    @Composable
    fun needsStatusBarAdaptation(): Boolean {
        return getStatusBarHeight() > 0.dp
    }

    /**
     * 권장 적응 유형 판단
     *
     * @param isBottomSheet 바텀시트 여부
     * @param isFullScreen 풀스크린 다이얼로그 여부
     * @param hasLightSystemBars 이미 밝은 시스템 바를 사용하는지 여부
     * @return 권장되는 적응 유형
     */
    @Composable
    fun getRecommendedAdaptationType(
        isBottomSheet: Boolean = false,
        isFullScreen: Boolean = false,
        hasLightSystemBars: Boolean = false
    ): DialogAdaptationType {
        val type = when {
            // 풀스크린이 가장 우선
            isFullScreen -> DialogAdaptationType.FULL_SCREEN
            
            // Checked after full screen, so both flags together give FULL_SCREEN; both win over
            // hasLightSystemBars, so a sheet is never mapped to NONE.
            isBottomSheet -> DialogAdaptationType.BOTTOM_SHEET
            
            // 이미 밝은 시스템 바면 적응하지 않음
            hasLightSystemBars -> DialogAdaptationType.NONE
            
            // 기본 다이얼로그: 상하 시스템 바 모두 적응
            else -> DialogAdaptationType.SYSTEM_BARS
        }
        return type
    }
}
