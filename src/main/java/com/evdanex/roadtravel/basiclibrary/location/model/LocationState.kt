/*
 * Immutable snapshot of the location workflow. It holds a status together with the last successful
 * fix, the current error, a locating flag, the time of the last success and a success counter.
 * Each transition method returns a modified copy, so callers must store the returned value in
 * place of the old state. The derived flags read only status, or locationData's validity.
 */
package com.evdanex.roadtravel.basiclibrary.location.model

import kotlin.collections.listOf

/**
 * 定位状态模型
 * 包含当前定位状态和相关信息
 */
data class LocationState(
    /** 当前状态 */
    val status: LocationStatus = LocationStatus.UNINITIALIZED,
    /** 最后一次成功的定位数据 */
    val locationData: LocationData? = null,
    /** 当前错误信息（如果有） */
    val error: LocationError? = null,
    /** 是否正在定位 */
    val isLocating: Boolean = false,
    /** 最后更新时间 */
    val lastUpdateTime: Long = 0L,
    /** 定位成功次数 */
    val locationCount: Int = 0
) {

    /**
     * 检查是否有有效的定位数据
     */
    val hasValidLocation: Boolean
        get() = locationData?.isValid() == true

    /**
     * 检查是否可以开始定位
     */
    val canStartLocation: Boolean
        get() {
            // Only these three statuses allow a new start. INITIALIZING, LOCATING, SUCCESS,
            // PERMISSION_DENIED, GPS_DISABLED and NETWORK_UNAVAILABLE all make this false.
            return status in listOf(
                LocationStatus.UNINITIALIZED,
                LocationStatus.STOPPED,
                LocationStatus.FAILED
            )
        }

    /**
     * 检查是否需要权限
     */
    val needsPermission: Boolean
        get() = status == LocationStatus.PERMISSION_DENIED

    /**
     * 检查是否需要开启GPS
     */
    val needsGPS: Boolean
        get() = status == LocationStatus.GPS_DISABLED

    /**
     * 检查是否需要网络
     */
    val needsNetwork: Boolean
        get() = status == LocationStatus.NETWORK_UNAVAILABLE

    /**
     * 获取状态描述
     */
    fun getStatusDescription(): String {
        // The when covers every LocationStatus constant with no else branch, so adding a constant
        // stops this from compiling until it gets a description.
        return when (status) {
            LocationStatus.UNINITIALIZED -> "未初始化"
            LocationStatus.INITIALIZING -> "初始化中..."
            LocationStatus.LOCATING -> "定位中..."
            LocationStatus.SUCCESS -> "定位成功"
            LocationStatus.FAILED -> "定位失败"
            LocationStatus.STOPPED -> "已停止定位"
            LocationStatus.PERMISSION_DENIED -> "权限被拒绝"
            LocationStatus.GPS_DISABLED -> "GPS未开启"
            LocationStatus.NETWORK_UNAVAILABLE -> "网络不可用"
        }
    }

    companion object {
        /**
         * 创建初始状态
         */
        fun initial(): LocationState = LocationState()

        /**
         * 创建初始化中状态
         */
        fun initializing(): LocationState {
            return LocationState(status = LocationStatus.INITIALIZING)
        }
    }

    /**
     * 状态变更方法
     */
    fun toLocating(): LocationState {
        // locationData is carried over from the previous state, so the last fix stays readable
        // while a new one is pending. Any stale error is cleared.
        return this.copy(
            status = LocationStatus.LOCATING,
            error = null,
            isLocating = true
        )
    }

    fun toSuccess(locationData: LocationData): LocationState {
        // Only a successful fix stamps lastUpdateTime and increments the counter, for example from
        // a locationCount of 2 to 3.
        return this.copy(
            status = LocationStatus.SUCCESS,
            locationData = locationData,
            error = null,
            isLocating = false,
            lastUpdateTime = System.currentTimeMillis(),
            locationCount = this.locationCount + 1
        )
    }

    fun toFailed(error: LocationError): LocationState {
        // locationData and lastUpdateTime are left unchanged, so hasValidLocation can still be
        // true after a failure.
        return this.copy(
            status = LocationStatus.FAILED,
            error = error,
            isLocating = false
        )
    }

    fun toStopped(): LocationState {
        return this.copy(
            status = LocationStatus.STOPPED,
            error = null,
            isLocating = false
        )
    }

    /**
     * This method and the two below attach a prebuilt LocationError. Their statuses are outside
     * the canStartLocation list, so that flag stays false until another transition changes the
     * status.
     */
    fun toPermissionDenied(): LocationState {
        return this.copy(
            status = LocationStatus.PERMISSION_DENIED,
            error = LocationError.permissionDenied(),
            isLocating = false
        )
    }

    fun toGPSDisabled(): LocationState {
        return this.copy(
            status = LocationStatus.GPS_DISABLED,
            error = LocationError.gpsDisabled(),
            isLocating = false
        )
    }

    fun toNetworkUnavailable(): LocationState {
        return this.copy(
            status = LocationStatus.NETWORK_UNAVAILABLE,
            error = LocationError.networkUnavailable(),
            isLocating = false
        )
    }
}
