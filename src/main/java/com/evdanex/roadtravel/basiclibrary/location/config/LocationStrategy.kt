package com.evdanex.roadtravel.basiclibrary.location.config

/**
 * 定位策略配置
 * 预定义的定位参数配置，适用于不同场景
 */
object LocationStrategy {
    
    /**
     * 定位超时时间（毫秒）
     */
    const val LOCATION_TIMEOUT = 30000L
    
    /**
     * 定位精度要求（米）
     */
    const val MIN_ACCURACY = 100f
    
    /**
     * 最佳精度（米）
     */
    const val BEST_ACCURACY = 20f
    
    /**
     * 最小时间间隔（毫秒）
     */
    const val MIN_TIME_UPDATE = 5000L
    
    /**
     * 最小距离间隔（米）
     */
    const val MIN_DISTANCE_UPDATE = 10f
    
    /**
     * 缓存有效期（毫秒）
     */
    const val CACHE_VALID_DURATION = 5 * 60 * 1000L // 5分钟
    
    /**
     * 失败重试次数
     */
    const val DEFAULT_RETRY_COUNT = 3
    
    /**
     * 重试间隔（毫秒）
     */
    const val DEFAULT_RETRY_INTERVAL = 2000L
    
    /**
     * 最大重试间隔（毫秒）
     */
    const val MAX_RETRY_INTERVAL = 10000L
}
