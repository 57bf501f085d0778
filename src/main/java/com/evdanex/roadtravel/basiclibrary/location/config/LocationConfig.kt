/*
 * Holds the location options as an immutable value with a default for every field, offers named
 * presets in the companion, and converts the whole set into the map SDK's option object on demand.
 * The mode field goes through LocationMode's own mapping, while every other field is copied over
 * unchanged by toAMapLocationClientOption. Because this is a data class, a preset can be adjusted
 * with copy() before converting, and two configs with equal fields compare equal.
 */
package com.evdanex.roadtravel.basiclibrary.location.config

import com.amap.api.location.AMapLocationClientOption

/**
 * 定位配置类
 * 封装高德地图定位选项，提供便捷的配置管理
 */
data class LocationConfig(
    /**
     * 定位模式
     */
    val locationMode: LocationMode = LocationMode.HIGH_ACCURACY,
    
    /**
     * 定位间隔（毫秒）
     * 单位: ms
     */
    val interval: Long = 5000,
    
    /**
     * 是否单次定位
     */
    val isOnceLocation: Boolean = false,
    
    /**
     * 是否需要地址信息
     */
    val needAddress: Boolean = true,
    
    /**
     * 是否启用模拟位置
     */
    val isMockEnable: Boolean = false,
    
    /**
     * 是否启用缓存
     */
    val isLocationCacheEnable: Boolean = true,
    
    /**
     * 是否启用Wifi扫描
     */
    val isWifiScan: Boolean = true,
    
    /**
     * HTTP连接超时时间（毫秒）
     */
    val httpTimeOut: Long = 30000,
    
    /**
     * 是否启用传感器
     */
    val isSensorEnable: Boolean = false,
    
    /**
     * GPS优先超时时间（毫秒）
     */
    val gpsFirstTimeout: Long = 30000,
    
    /**
     * 是否只定位一次并返回最新位置
     */
    val isOnceLocationLatest: Boolean = false
) {
    /**
     * Each preset names only the fields it changes, and the rest keep the constructor defaults.
     * For example, singleHighAccuracy still carries interval 5000 and httpTimeOut 30000.
     * continuous() with no argument yields a value equal to default(), since both end up
     * HIGH_ACCURACY, 5000 ms and needAddress true.
     */
    companion object {
        /**
         * 默认配置：高精度连续定位
         */
        fun default(): LocationConfig = LocationConfig()
        
        /**
         * 单次定位配置
         */
        fun singleHighAccuracy(): LocationConfig = LocationConfig(
            locationMode = LocationMode.HIGH_ACCURACY,
            isOnceLocation = true,
            needAddress = true,
            gpsFirstTimeout = 20000,
            isOnceLocationLatest = true
        )
        
        /**
         * 连续定位配置（默认每5秒一次）
         */
        fun continuous(intervalMillis: Long = 5000): LocationConfig = LocationConfig(
            locationMode = LocationMode.HIGH_ACCURACY,
            interval = intervalMillis,
            needAddress = true
        )
        
        /**
         * 省电模式配置（网络定位，每10秒一次）
         */
        fun batterySaving(): LocationConfig = LocationConfig(
            locationMode = LocationMode.BATTERY_SAVING,
            interval = 10000,
            needAddress = true,
            isWifiScan = true
        )
        
        /**
         * 仅GPS配置（每3秒一次）
         */
        fun deviceOnly(): LocationConfig = LocationConfig(
            locationMode = LocationMode.DEVICE_SENSORS,
            interval = 3000,
            needAddress = false,
            isWifiScan = false,
            gpsFirstTimeout = 15000
        )
    }
    
    /**
     * 转换为高德地图SDK的选项
     */
    fun toAMapLocationClientOption(): AMapLocationClientOption {
        // A fresh option object is built on every call, so changing the returned object does not
        // alter this config.
        val option = AMapLocationClientOption()
        option.locationMode = locationMode.toAMapLocationMode()
        // The interval reaches the SDK with no range check, so any value passed to
        // continuous(intervalMillis), including zero or negative, is set as given.
        option.interval = interval
        option.isOnceLocation = isOnceLocation
        option.isNeedAddress = needAddress
        option.isMockEnable = isMockEnable
        option.isLocationCacheEnable = isLocationCacheEnable
        option.isWifiScan = isWifiScan
        option.httpTimeOut = httpTimeOut
        option.isSensorEnable = isSensorEnable
        option.gpsFirstTimeout = gpsFirstTimeout
        // Only singleHighAccuracy turns this on, together with isOnceLocation.
        option.isOnceLocationLatest = isOnceLocationLatest
        return option
    }
}
