package com.evdanex.roadtravel.basiclibrary.network.interceptors

/**
 * Token信息数据类
 */
data class TokenInfo(
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Long = 0L
)
