/*
 * Models location failures as a closed set of error kinds, each carrying a numeric code, a short
 * message and a longer description. Built-in kinds use the negative constants in the companion,
 * while AMap SDK failures keep the SDK's own code and get their description from a code-to-text
 * table. Callers build errors through the companion factories, then ask whether to retry and what
 * text to show the user.
 */
package com.evdanex.roadtravel.basiclibrary.location.model

import com.amap.api.location.AMapLocation

/**
 * 定位错误信息
 *
 * 密封类设计,支持类型安全的错误处理
 */
sealed class LocationError(
    val code: Int,
    val message: String,
    val description: String
) {

    /**
     * 权限被拒绝
     */
    data class PermissionDenied(
        val deniedPermissions: List<String> = emptyList()
    ) : LocationError(
        code = ERROR_PERMISSION_DENIED,
        message = "位置权限被拒绝",
        description = "应用需要位置权限才能提供定位服务"
    )

    /**
     * GPS未开启
     */
    object GPSDisabled : LocationError(
        code = ERROR_GPS_DISABLED,
        message = "GPS未开启",
        description = "请在设置中开启GPS定位服务"
    )

    /**
     * 网络不可用
     */
    object NetworkUnavailable : LocationError(
        code = ERROR_NETWORK_UNAVAILABLE,
        message = "网络不可用",
        description = "定位服务需要网络连接，请检查网络设置"
    )

    /**
     * 定位服务不可用
     */
    object ServiceUnavailable : LocationError(
        code = ERROR_SERVICE_UNAVAILABLE,
        message = "定位服务不可用",
        description = "定位服务暂时不可用，请稍后重试"
    )

    /**
     * 定位超时
     */
    data class Timeout(
        val timeoutMillis: Long
    ) : LocationError(
        code = ERROR_TIMEOUT,
        message = "定位超时",
        description = "定位请求超时，请检查网络连接或GPS信号"
    )

    /**
     * 高德地图SDK错误
     */
    data class AMapError(
        val aMapErrorCode: Int,
        val aMapErrorInfo: String
    ) : LocationError(
        code = aMapErrorCode,
        message = "定位失败",
        description = getAMapErrorDescription(aMapErrorCode, aMapErrorInfo)
    )

    /**
     * 未知错误
     */
    data class Unknown(
        val throwable: Throwable? = null
    ) : LocationError(
        code = ERROR_UNKNOWN,
        message = "未知错误",
        description = throwable?.message ?: "发生未知错误"
    )

    /**
     * 判断错误是否可重试
     */
    fun isRetryable(): Boolean {
        /**
         * The when has no else branch, so it must cover every subclass. AMap codes 4, 6 and 10 are
         * retried; the description table labels them a network exception, a location failure and a
         * service start failure. For example, AMapError(12, "") is not retried.
         */
        return when (this) {
            is PermissionDenied -> false
            is GPSDisabled -> false
            is NetworkUnavailable -> true  // 网络问题可重试
            is ServiceUnavailable -> true  // 服务不可用可重试
            is Timeout -> true  // 超时可重试
            is AMapError -> code == 4 || code == 6 || code == 10  // 特定错误可重试
            is Unknown -> true  // 未知错误可重试
        }
    }

    /**
     * 获取用户友好的错误信息
     */
    fun getUserFriendlyMessage(): String {
        // AMapError reuses its computed description, so code 7 shows the table text. An unlisted
        // code with empty info shows the fallback text that includes the code.
        return when (this) {
            is PermissionDenied -> "请授予位置权限以使用定位功能"
            is GPSDisabled -> "请开启GPS定位服务"
            is NetworkUnavailable -> "请检查网络连接"
            is ServiceUnavailable -> "定位服务暂时不可用，请稍后重试"
            is Timeout -> "定位超时，请检查GPS信号或网络连接"
            is AMapError -> description
            is Unknown -> "定位失败，请重试"
        }
    }

    /**
     * The built-in codes are all negative, while the AMap table lists positive codes. Unknown sits
     * apart at -1999, away from the -1001 to -1005 run.
     */
    companion object {
        // 错误码定义
        const val ERROR_PERMISSION_DENIED = -1001
        const val ERROR_GPS_DISABLED = -1002
        const val ERROR_NETWORK_UNAVAILABLE = -1003
        const val ERROR_SERVICE_UNAVAILABLE = -1004
        const val ERROR_TIMEOUT = -1005
        const val ERROR_UNKNOWN = -1999

        /**
         * 创建权限拒绝错误
         */
        fun permissionDenied(deniedPermissions: List<String> = emptyList()): LocationError {
            // Each factory returns the sealed base type, so callers handle every kind through one
            // type.
            return PermissionDenied(deniedPermissions)
        }

        /**
         * 创建GPS未开启错误
         */
        fun gpsDisabled(): LocationError {
            // GPSDisabled, NetworkUnavailable and ServiceUnavailable are singletons, so every call
            // returns the same instance.
            return GPSDisabled
        }

        /**
         * 创建网络不可用错误
         */
        fun networkUnavailable(): LocationError {
            return NetworkUnavailable
        }

        /**
         * 创建服务不可用错误
         */
        fun serviceUnavailable(): LocationError {
            return ServiceUnavailable
        }

        /**
         * 创建超时错误
         */
        fun timeout(timeoutMillis: Long): LocationError {
            // The timeout length is kept as a field, but the description text does not include it.
            return Timeout(timeoutMillis)
        }

        /**
         * 从 AMapLocation 创建错误
         */
        fun fromAMapLocation(aMapLocation: AMapLocation): LocationError {
            // The description is worked out once here, when AMapError is built from the SDK's
            // error code and info.
            return AMapError(
                aMapErrorCode = aMapLocation.errorCode,
                aMapErrorInfo = aMapLocation.errorInfo
            )
        }

        /**
         * 创建未知错误
         */
        fun unknown(throwable: Throwable? = null): LocationError {
            // The description falls back to generic text when the throwable or its message is
            // null.
            return Unknown(throwable)
        }

        /**
         * 获取高德地图错误的描述
         */
        private fun getAMapErrorDescription(code: Int, info: String): String {
            // The info text is used only for codes missing from the table. For example, code 16
            // with info "x" gives "x", and code 16 with empty info gives the generic text ending
            // in 16.
            return when (code) {
                1 -> "请求参数无效"
                2 -> "获取WiFi信息失败"
                3 -> "定位参数错误"
                4 -> "网络连接异常"
                5 -> "数据解析异常"
                6 -> "定位失败"
                7 -> "Key鉴权失败"
                8 -> "其他错误"
                9 -> "初始化异常"
                10 -> "定位服务启动失败"
                11 -> "获取基站信息失败"
                12 -> "缺少定位权限"
                13 -> "无法获取WiFi信息"
                14 -> "卫星数不够"
                15 -> "检测到模拟位置"
                18 -> "飞行模式下关闭WiFi"
                19 -> "没有检查到SIM卡且关闭WiFi"
                else -> info.ifEmpty { "定位失败，错误代码：$code" }
            }
        }
    }
}
