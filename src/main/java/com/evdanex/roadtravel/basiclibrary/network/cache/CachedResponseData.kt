package com.evdanex.roadtravel.basiclibrary.network.cache

/**
 * 缓存的响应数据
 */
data class CachedResponseData(
    val url: String,
    val statusCode: Int,
    val headers: Map<String, List<String>>,
    val body: String,
    val timestamp: Long
)
