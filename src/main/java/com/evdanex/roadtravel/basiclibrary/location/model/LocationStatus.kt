package com.evdanex.roadtravel.basiclibrary.location.model

/**
 * getStatusDescription covers every constant without an else, so a new constant needs a
 * description there. canStartLocation lists the restartable ones.
 */
enum class LocationStatus {

    /**
     * 未初始化状态
     * 定位服务尚未初始化
     */
    UNINITIALIZED,

    /**
     * 初始化中状态
     * 正在初始化定位服务
     */
    INITIALIZING,

    /**
     * 定位中状态
     * 正在进行定位
     */
    LOCATING,

    /**
     * 定位成功状态
     * 定位已成功获取
     */
    SUCCESS,

    /**
     * 定位失败状态
     * 定位过程出现错误
     */
    FAILED,

    /**
     * 已停止状态
     * 定位服务已停止
     */
    STOPPED,

    /**
     * 权限被拒绝状态
     * 位置权限未授予
     */
    PERMISSION_DENIED,

    /**
     * GPS未开启状态
     * GPS功能未启用
     */
    GPS_DISABLED,

    /**
     * 网络不可用状态
     * 网络连接不可用
     */
    NETWORK_UNAVAILABLE
}
