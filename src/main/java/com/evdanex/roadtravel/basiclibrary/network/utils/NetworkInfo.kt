package com.evdanex.roadtravel.basiclibrary.network.utils

/**
 * 网络信息数据类
 *
 * @param isAvailable 网络是否可用
 * @param type 网络类型
 * @param typeName 网络类型名称
 * @param isMetered 是否为计费网络
 */
data class NetworkInfo(
    val isAvailable: Boolean,
    val type: NetworkType,
    val typeName: String,
    val isMetered: Boolean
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
