package com.evdanex.roadtravel.ui.fragments.profile.models

/**
 * 用户信息响应类
 */
data class UserInfoResponse(
    val code: Int,
    val data: UserInfoData,
    val message: String
)
