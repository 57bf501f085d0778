package com.evdanex.roadtravel.basiclibrary.network

import com.evdanex.roadtravel.basiclibrary.network.config.Environment

/**
 * 网络状态信息
 */
data class NetworkStatus(
    val isInitialized: Boolean,
    val currentEnvironment: Environment?,
    val hasTokenProvider: Boolean,
    val baseUrl: String?
)
