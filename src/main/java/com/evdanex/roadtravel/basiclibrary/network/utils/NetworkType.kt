/*
 * Connection kinds, each with a label for display.
 */
package com.evdanex.roadtravel.basiclibrary.network.utils

/**
 * 网络类型枚举
 */
enum class NetworkType(val displayName: String) {
    NONE("无网络"),
    WIFI("WiFi"),
    MOBILE("移动网络"),
    ETHERNET("以太网"),
    OTHER("其他")
}
