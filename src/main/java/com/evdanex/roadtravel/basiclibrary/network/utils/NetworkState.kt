package com.evdanex.roadtravel.basiclibrary.network.utils

/**
 * 网络状态数据类
 *
 * @param isConnected 网络是否连接
 * @param type 网络类型
 */
data class NetworkState(
    val isConnected: Boolean,
    val type: NetworkType
) {
    /**
     * 判断是否为WIFI网络
     */
    fun isWifi(): Boolean = type == NetworkType.WIFI

    /**
     * 判断是否为移动网络
     */
    fun isMobile(): Boolean = type == NetworkType.MOBILE

    /**
     * 判断是否为以太网
     */
    fun isEthernet(): Boolean = type == NetworkType.ETHERNET
}
