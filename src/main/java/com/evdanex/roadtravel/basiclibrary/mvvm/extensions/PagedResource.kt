package com.evdanex.roadtravel.basiclibrary.mvvm.extensions

/**
 * 分页 Resource
 */
data class PagedResource<T>(
    val data: List<T>,
    val hasMore: Boolean,
    val nextPage: Int?
)
