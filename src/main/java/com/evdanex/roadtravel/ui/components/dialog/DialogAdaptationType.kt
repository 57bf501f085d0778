package com.evdanex.roadtravel.ui.components.dialog

/**
 * 다이얼로그 시스템 바 적응 유형
 */
enum class DialogAdaptationType {
    /** 적응 없음 (완전 기본 모드) */
    NONE,

    /** 상단 상태바 밝게 표시 */
    STATUS_BAR,

    /** 하단 네비게이션 바 밝게 표시 */
    NAVIGATION_BAR,

    /** 상하 모두 밝게 표시 */
    SYSTEM_BARS,

    /** 네비게이션 영역 포함 바텀시트 */
    BOTTOM_SHEET,

    /** 풀스크린 다이얼로그 */
    FULL_SCREEN
}
