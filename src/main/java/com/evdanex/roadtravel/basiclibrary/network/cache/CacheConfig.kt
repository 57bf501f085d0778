/*
 * Holds per-request cache settings as an immutable value whose defaults are read from
 * CacheStrategyManager and NetworkConfig each time one is built. The with methods return modified
 * copies, and toCacheControl hands strategy, maxAge and maxStale to CacheStrategyManager to
 * produce the OkHttp CacheControl.
 */
package com.evdanex.roadtravel.basiclibrary.network.cache

import com.evdanex.roadtravel.basiclibrary.network.config.NetworkConfig

import okhttp3.CacheControl

/**
 * 缓存配置
 */
data class CacheConfig(
    /** 缓存策略 */
    val strategy: CacheStrategy = CacheStrategyManager.getDefaultStrategy(),
    
    /** 最大缓存时间（秒） */
    val maxAge: Int = NetworkConfig.cacheMaxAge,
    
    /** 最大过期缓存时间（秒） */
    val maxStale: Int = NetworkConfig.cacheMaxStale,
    
    /** 自定义缓存头 */
    val customHeaders: Map<String, String> = emptyMap(),
    
) {
    /**
     * 转换为OkHttp CacheControl
     */
    fun toCacheControl(): CacheControl {
        // maxAge and maxStale are passed unchanged in seconds, and how each strategy uses them is
        // up to CacheStrategyManager.
        return CacheStrategyManager.getCacheControl(strategy, maxAge, maxStale)
    }
    
    /**
     * 创建带有自定义maxAge的配置
     */
    fun withMaxAge(maxAge: Int): CacheConfig {
        return copy(maxAge = maxAge)
    }
    
    /**
     * 创建带有自定义maxStale的配置
     */
    fun withMaxStale(maxStale: Int): CacheConfig {
        return copy(maxStale = maxStale)
    }
    
    /**
     * 创建带有自定义策略的配置
     */
    fun withStrategy(strategy: CacheStrategy): CacheConfig {
        return copy(strategy = strategy)
    }
    
    /**
     * 创建带有自定义缓存头的配置
     */
    fun withHeaders(headers: Map<String, String>): CacheConfig {
        // Merges instead of replacing, and the new map wins on duplicate keys: {A=1} plus {A=2,
        // B=3} gives {A=2, B=3}.
        return copy(customHeaders = customHeaders + headers)
    }
    
    /**
     * Each preset sets only the strategy; maxAge and maxStale come from NetworkConfig at call
     * time, and the headers stay empty.
     */
    companion object {
        /**
         * 无缓存配置
         */
        fun noCache() = CacheConfig(strategy = CacheStrategy.NO_CACHE)
        
        /**
         * 仅网络配置
         */
        fun networkOnly() = CacheConfig(strategy = CacheStrategy.NETWORK_ONLY)
        
        /**
         * 仅缓存配置
         */
        fun cacheOnly() = CacheConfig(strategy = CacheStrategy.CACHE_ONLY)
        
        /**
         * 缓存优先配置
         */
        fun cacheFirst() = CacheConfig(strategy = CacheStrategy.CACHE_FIRST)
        
        /**
         * 网络优先配置
         */
        fun networkFirst() = CacheConfig(strategy = CacheStrategy.NETWORK_FIRST)
        
        /**
         * 强制刷新配置
         */
        fun forceRefresh() = CacheConfig(strategy = CacheStrategy.FORCE_REFRESH)
    }
}
