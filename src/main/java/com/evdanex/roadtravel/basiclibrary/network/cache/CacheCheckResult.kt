package com.evdanex.roadtravel.basiclibrary.network.cache

/**
 * 缓存检查结果
 */
data class CacheCheckResult(
    val hasCache: Boolean,
    val url: String,
    val responseCode: Int? = null,
    val cacheControl: String? = null,
    val lastModified: String? = null,
    val etag: String? = null,
    val error: String? = null
)
