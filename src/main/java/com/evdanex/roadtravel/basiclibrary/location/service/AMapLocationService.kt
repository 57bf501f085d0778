/*
 * Wraps an AMap location client in a Kotlin Flow API. initialize creates the client and applies a
 * config; startLocation registers a listener that pushes each fix or error into a callbackFlow and
 * drops successes that are close to the previous one. The isLocating flag is set by startLocation
 * and cleared by stopLocation, and while it is set a second stream gets nothing. getSingleLocation
 * swaps in a one-shot config, takes the first result from startLocation, then restores the
 * previous config. initialize must run before the other calls, and destroy releases the client.
 */
package com.evdanex.roadtravel.basiclibrary.location.service

import android.content.Context

import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationListener
import com.evdanex.roadtravel.basiclibrary.location.config.LocationConfig
import com.evdanex.roadtravel.basiclibrary.location.model.LocationData
import com.evdanex.roadtravel.basiclibrary.location.model.LocationError
import com.evdanex.roadtravel.basiclibrary.logger.LogManager

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.take

/**
 * 高德定位服务封装
 * 
 * 提供统一的定位服务接口，封装高德地图SDK的复杂性
 * 支持单次定位、连续定位、定位缓存等功能
 */
class AMapLocationService(private val context: Context) {

    private var locationClient: AMapLocationClient? = null
    /**
     * Set only in startLocation and cleared only in stopLocation.
     */
    private var isLocating = false
    private var currentConfig: LocationConfig? = null

    companion object {
        private const val TAG = "AMapLocationService %s"
    }

    /**
     * 初始化定位服务
     * 
     * @param config 定位配置
     * @return 初始化结果
     */
    fun initialize(config: LocationConfig = LocationConfig.default()): Result<Unit> {
        return try {
            LogManager.d(TAG, "初始化高德定位服务")
            
            // 设置隐私政策
            AMapLocationClient.updatePrivacyShow(context.applicationContext, true, true)
            // Both privacy calls run before the client is built; an exception from them or from
            // the constructor becomes a failure result.
            AMapLocationClient.updatePrivacyAgree(context.applicationContext, true)
            
            // 创建定位客户端
            locationClient = AMapLocationClient(context.applicationContext)
            
            // 设置定位配置
            setLocationConfig(config)
            
            LogManager.d(TAG, "高德定位服务初始化成功")
            Result.success(Unit)
            
        } catch (e: Exception) {
            LogManager.e(TAG, "高德定位服务初始化失败", e)
            Result.failure(e)
        }
    }

    /**
     * 设置定位配置
     * 
     * @param config 定位配置
     */
    fun setLocationConfig(config: LocationConfig) {
        currentConfig = config
        // Before initialize the client is null, so the config is only stored; initialize later
        // applies its own argument, not this stored value.
        locationClient?.setLocationOption(config.toAMapLocationClientOption())
        LogManager.d(TAG, "设置定位配置: ${config.locationMode.description}")
    }

    /**
     * 开始定位
     * 
     * @return 定位结果流
     */
    fun startLocation(): Flow<Result<LocationData>> = callbackFlow {
        val client = locationClient
        if (client == null) {
            trySend(Result.failure(IllegalStateException("定位服务未初始化")))
            close()
            return@callbackFlow
        }

        // A second collector started while a stream is active gets an empty, closed flow with no
        // result. getSingleLocation checks isLocating before it gets here.
        if (isLocating) {
            LogManager.w(TAG, "定位已在进行中")
            close()
            return@callbackFlow
        }

        LogManager.d(TAG, "开始定位")
        // Set before the listener is registered, so a collector arriving during this stream takes
        // the early-return path above.
        isLocating = true

        val locationListener = AMapLocationListener { location ->
            try {
                if (location != null) {
                    if (location.errorCode == 0) {
                        // 定位成功
                        val locationData = LocationData.fromAMapLocation(location)
                        LogManager.d(TAG, "定位成功: ${locationData.shortAddress}, 精度: ${locationData.accuracy}m")
                        // trySend does not suspend inside the SDK callback, and its result is
                        // ignored.
                        trySend(Result.success(locationData))
                        
                        // 如果是单次定位，定位成功后停止定位
                        if (currentConfig?.isOnceLocation == true) {
                            // stopLocation clears the flag but does not close the channel, so the
                            // flow stays open until its collector cancels, for example through
                            // take(1).
                            stopLocation()
                        }
                    } else {
                        // 定位失败
                        val error = LocationError.fromAMapLocation(location)
                        LogManager.w(TAG, "定位失败: ${error.message}")
                        trySend(Result.failure(Exception(error.message)))

                        // 单次定位失败同样结束本次定位，之后才能重试
                        if (currentConfig?.isOnceLocation == true) {
                            stopLocation()
                        }
                    }
                } else {
                    // A null location sends a failure but never stops the client, even in one-shot
                    // mode.
                    LogManager.w(TAG, "定位结果为空")
                    trySend(Result.failure(Exception("定位结果为空")))
                }
            } catch (e: Exception) {
                LogManager.e(TAG, "处理定位结果时发生错误", e)
                trySend(Result.failure(e))
            }
        }

        // 设置定位监听器
        client.setLocationListener(locationListener)
        
        // 开始定位
        client.startLocation()

        // 当流被取消时停止定位
        awaitClose {
            LogManager.d(TAG, "停止定位流")
            // Runs on cancel or close; if one-shot mode already stopped the client, isLocating is
            // false and this call does nothing.
            stopLocation()
        }
    }.distinctUntilChanged { old, new ->
        // 去重：两次结果距离小于10米认为是相同位置
        if (old.isSuccess && new.isSuccess) {
            val oldData = old.getOrNull()
            val newData = new.getOrNull()
            if (oldData != null && newData != null) {
                // Compared against the last emitted value: fixes 6.5 m apart give true and the new
                // one is dropped, 12 m gives false and it is emitted. If either result is a
                // failure, the check falls through to false, so errors always pass.
                val distance = oldData.distanceTo(newData)
                return@distinctUntilChanged distance < 10.0f
            }
        }
        false
    }

    /**
     * 停止定位
     */
    fun stopLocation() {
        // Calling it twice is harmless because the second call sees isLocating already false.
        if (isLocating) {
            LogManager.d(TAG, "停止定位")
            locationClient?.stopLocation()
            isLocating = false
        }
    }

    /**
     * 获取最后一次定位结果
     * 
     * @return 最后一次定位结果，如果没有则返回null
     */
    fun getLastKnownLocation(): LocationData? {
        return try {
            val lastLocation = locationClient?.lastKnownLocation
            // A cached location with a nonzero error code is reported as null rather than as an
            // error.
            if (lastLocation != null && lastLocation.errorCode == 0) {
                LocationData.fromAMapLocation(lastLocation)
            } else {
                null
            }
        } catch (e: Exception) {
            LogManager.e(TAG, "获取最后定位结果失败", e)
            null
        }
    }

    /**
     * 检查定位服务是否可用
     * 
     * @return true表示定位服务可用，false表示不可用
     */
    fun isLocationServiceAvailable(): Boolean {
        return try {
            // Reports only that initialize succeeded and destroy has not run since.
            locationClient != null
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 检查是否正在定位
     * 
     * @return true表示正在定位，false表示未定位
     */
    fun isLocating(): Boolean {
        return isLocating
    }

    /**
     * 销毁定位服务
     * 
     * 释放资源，应该在Application或Service销毁时调用
     */
    fun destroy() {
        LogManager.d(TAG, "销毁定位服务")
        try {
            stopLocation()
            // stopLocation runs first so the flag is cleared before the client is destroyed.
            locationClient?.onDestroy()
            locationClient = null
            currentConfig = null
        } catch (e: Exception) {
            LogManager.e(TAG, "销毁定位服务时发生错误", e)
        }
    }

    /**
     * 单次定位
     * 
     * 执行一次定位后自动停止，适用于一次性定位需求
     * 
     * @param config 定位配置，默认使用单次高精度模式
     * @return 定位结果
     */
    suspend fun getSingleLocation(config: LocationConfig = LocationConfig.singleHighAccuracy()): Result<LocationData> {
        return try {
            // 连续定位进行中时不修改运行中的配置，直接使用最近一次定位结果
            if (isLocating) {
                // Returns before setLocationConfig, so the running stream keeps its config.
                return getLastKnownLocation()?.let { Result.success(it) }
                    ?: Result.failure(IllegalStateException("定位已在进行中"))
            }

            // 保存原有配置
            val originalConfig = currentConfig
            
            // 设置单次定位配置
            setLocationConfig(config)
            
            // Filled inside collect.
            var result: Result<LocationData>? = null
            
            // 监听第一个定位结果后就停止
            startLocation().take(1).collect { locationResult ->
                result = locationResult
            }
            
            // 恢复原有配置
            originalConfig?.let { setLocationConfig(it) }
            
            // take(1) cancels the flow after the first item, which triggers awaitClose and
            // stopLocation. An uninitialized client still yields one failure here, so this
            // fallback is used only when the flow ends without emitting anything.
            result ?: Result.failure(Exception("未获取到定位结果"))
            
        } catch (e: Exception) {
            LogManager.e(TAG, "单次定位失败", e)
            Result.failure(e)
        }
    }
}
