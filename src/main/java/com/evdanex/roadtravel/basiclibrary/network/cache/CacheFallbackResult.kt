package com.evdanex.roadtravel.basiclibrary.network.cache

/**
 * 缓存降级结果
 */
data class CacheFallbackResult(
    val success: Boolean,
    val url: String,
    val responseCode: Int? = null,
    val fromCache: Boolean? = null,
    val cacheControl: String? = null,
    val error: String? = null
)
