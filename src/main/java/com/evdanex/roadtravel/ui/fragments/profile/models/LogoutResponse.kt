package com.evdanex.roadtravel.ui.fragments.profile.models

/**
 * 登出响应类
 */
data class LogoutResponse(
    val code: Int,
    val message: String
)
