/*
 * Lists the three location modes the config can request, each with a Chinese display label, and
 * translates each one into the matching map SDK mode constant.
 */
package com.evdanex.roadtravel.basiclibrary.location.config

import com.amap.api.location.AMapLocationClientOption

/**
 * 定位模式枚举
 */
enum class LocationMode(val description: String) {
    /**
     * 高精度模式：GPS + 网络定位
     */
    HIGH_ACCURACY("高精度模式"),
    
    /**
     * 省电模式：仅网络定位
     */
    BATTERY_SAVING("省电模式"),
    
    /**
     * 仅设备：仅GPS定位
     */
    DEVICE_SENSORS("仅设备模式");
    
    /**
     * 转换为高德地图SDK定位模式
     */
    fun toAMapLocationMode(): AMapLocationClientOption.AMapLocationMode {
        // The when has no else branch, so adding a new constant will not compile until it is
        // mapped here.
        return when (this) {
            HIGH_ACCURACY -> AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
            BATTERY_SAVING -> AMapLocationClientOption.AMapLocationMode.Battery_Saving
            DEVICE_SENSORS -> AMapLocationClientOption.AMapLocationMode.Device_Sensors
        }
    }
}
