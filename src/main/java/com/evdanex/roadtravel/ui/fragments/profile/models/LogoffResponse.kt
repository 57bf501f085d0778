package com.evdanex.roadtravel.ui.fragments.profile.models

/**
 * 注销响应类
 */
data class LogoffResponse(
    val code: Int,
    val message: String
)
