package com.evdanex.roadtravel.ui.components.dialog

/**
 * 다이얼로그 적응형 사용 예시
 */
object DialogAdaptationExamples
