package com.evdanex.roadtravel.basiclibrary.network.utils

/**
 * 网络状态变化监听器接口
 *
 * 用于监听网络连接状态的变化
 */
interface NetworkStateListener {

    /**
     * 网络可用时回调
     *
     * @param networkType 可用的网络类型
     */
    fun onNetworkAvailable(networkType: NetworkType)

    /**
     * 网络丢失时回调
     */
    fun onNetworkLost()

    /**
     * 网络状态变化时回调
     *
     * @param networkState 网络状态信息
     */
    fun onNetworkChanged(networkState: NetworkState)
}
