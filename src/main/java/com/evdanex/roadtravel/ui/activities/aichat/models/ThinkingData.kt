package com.evdanex.roadtravel.ui.activities.aichat.models

/**
 * 思考数据类
 */
data class ThinkingData(
    val content: String,
    val startTime: Long,
    val endTime: Long,
    val durationSeconds: Int = ((endTime - startTime) / 1000).toInt().coerceAtLeast(1)
)
