package com.evdanex.roadtravel.basiclibrary.network.cache

import com.evdanex.roadtravel.basiclibrary.network.config.NetworkConfig
import java.util.concurrent.TimeUnit
import okhttp3.CacheControl

/**
 * 缓存策略管理器
 * 根据不同的场景选择合适的缓存策略
 */
object CacheStrategyManager {
    
    /**
     * 获取请求的缓存控制配置
     * @param strategy 缓存策略
     * @param maxAge 最大缓存时间（秒）
     * @param maxStale 最大过期缓存时间（秒）
     * @return CacheControl配置
     */
    fun getCacheControl(
        strategy: CacheStrategy,
        maxAge: Int = NetworkConfig.cacheMaxAge,
        maxStale: Int = NetworkConfig.cacheMaxStale
    ): CacheControl {
        return when (strategy) {
            // noStore also stops the response from being written to the cache.
            CacheStrategy.NO_CACHE -> {
                // 不使用缓存
                CacheControl.Builder()
                    .noCache()
                    .noStore()
                    .build()
            }
            
            // noCache only forces revalidation with the server. Without noStore, the response can
            // still be stored.
            CacheStrategy.NETWORK_ONLY -> {
                // 仅从网络获取
                CacheControl.Builder()
                    .noCache()
                    .build()
            }
            
            // Any cached entry is accepted regardless of age. OkHttp answers 504 without a network
            // call when nothing is cached.
            CacheStrategy.CACHE_ONLY -> {
                // 仅从缓存获取
                CacheControl.Builder()
                    .onlyIfCached()
                    .maxStale(Int.MAX_VALUE, TimeUnit.SECONDS)
                    .build()
            }
            
            // A stale entry is accepted for up to maxStale seconds past expiry.
            CacheStrategy.CACHE_FIRST -> {
                // 缓存优先
                CacheControl.Builder()
                    .maxStale(maxStale, TimeUnit.SECONDS)
                    .build()
            }
            
            // maxAge 0 treats every cached copy as stale, so the network is always consulted.
            CacheStrategy.NETWORK_FIRST -> {
                // 网络优先
                CacheControl.Builder()
                    .maxAge(0, TimeUnit.SECONDS)
                    .build()
            }
            
            // A cached copy younger than maxAge is used without contacting the server.
            CacheStrategy.CACHE_WITH_VALIDATION -> {
                // 缓存优先但需要验证
                CacheControl.Builder()
                    .maxAge(maxAge, TimeUnit.SECONDS)
                    .build()
            }
            
            CacheStrategy.FORCE_REFRESH -> {
                // 强制刷新
                CacheControl.Builder()
                    .noCache()
                    .maxAge(0, TimeUnit.SECONDS)
                    .build()
            }
        }
    }
    
    /**
     * 获取默认缓存策略
     * @return 默认的缓存策略
     */
    fun getDefaultStrategy(): CacheStrategy {
        return CacheStrategy.NETWORK_FIRST
    }
    
    /**
     * 根据网络状态获取推荐的缓存策略
     * @param isNetworkAvailable 网络是否可用
     * @return 推荐的缓存策略
     */
    fun getRecommendedStrategy(isNetworkAvailable: Boolean): CacheStrategy {
        // When offline, CACHE_ONLY keeps OkHttp from attempting the network at all.
        return if (isNetworkAvailable) {
            CacheStrategy.NETWORK_FIRST
        } else {
            CacheStrategy.CACHE_ONLY
        }
    }
    
    /**
     * 判断是否应该使用缓存
     * @param strategy 缓存策略
     * @return 是否使用缓存
     */
    fun shouldUseCache(strategy: CacheStrategy): Boolean {
        return when (strategy) {
            CacheStrategy.NO_CACHE, CacheStrategy.NETWORK_ONLY -> false
            else -> true
        }
    }
    
    /**
     * 判断是否应该使用网络
     * @param strategy 缓存策略
     * @return 是否使用网络
     */
    fun shouldUseNetwork(strategy: CacheStrategy): Boolean {
        return when (strategy) {
            // CACHE_ONLY is the only strategy that never goes to the network.
            CacheStrategy.CACHE_ONLY -> false
            else -> true
        }
    }
}
