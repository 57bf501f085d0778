package com.evdanex.roadtravel.basiclibrary.network.cache

/**
 * 缓存策略枚举
 * 定义不同的API缓存策略
 */
enum class CacheStrategy {
    /**
     * 不使用缓存，每次都从网络获取
     */
    NO_CACHE,
    
    /**
     * 仅从网络获取
     */
    NETWORK_ONLY,
    
    /**
     * 仅从缓存获取
     */
    CACHE_ONLY,
    
    /**
     * 缓存优先，缓存有效时直接返回，否则从网络获取
     */
    CACHE_FIRST,
    
    /**
     * 网络优先
     */
    NETWORK_FIRST,
    
    /**
     * 缓存优先但需要验证，缓存过期时重新验证
     */
    CACHE_WITH_VALIDATION,
    
    /**
     * 强制刷新，忽略缓存直接从网络获取
     */
    FORCE_REFRESH
}
