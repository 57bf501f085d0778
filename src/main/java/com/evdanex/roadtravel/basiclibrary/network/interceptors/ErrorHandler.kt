package com.evdanex.roadtravel.basiclibrary.network.interceptors

import com.evdanex.roadtravel.basiclibrary.network.models.ApiError

/**
 * 错误处理策略接口
 * 
 * 定义不同类型错误的处理策略，默认实现不做任何处理
 */
interface ErrorHandler {
    
    /**
     * 处理网络错误
     */
    fun onNetworkError(error: ApiError) {
    }
    
    /**
     * 处理HTTP错误
     */
    fun onHttpError(error: ApiError, httpCode: Int) {
    }
    
    /**
     * 处理业务错误
     */
    fun onBusinessError(error: ApiError) {
    }
    
    /**
     * 处理解析错误
     */
    fun onParseError(error: ApiError) {
    }
    
    /**
     * 处理未知错误
     */
    fun onUnknownError(error: ApiError) {
    }
}
