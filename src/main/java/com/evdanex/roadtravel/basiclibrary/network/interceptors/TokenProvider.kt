package com.evdanex.roadtravel.basiclibrary.network.interceptors

/**
 * Token提供者接口
 */
interface TokenProvider {
    /**
     * 当认证失败时调用
     */
    fun onAuthFailure()
}
