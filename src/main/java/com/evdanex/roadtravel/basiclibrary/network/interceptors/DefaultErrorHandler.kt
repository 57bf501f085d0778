/*
 * Implements every ErrorHandler callback by printing the error category, code and message to
 * standard output with println. HTTP errors also include the status code in the category label.
 */
package com.evdanex.roadtravel.basiclibrary.network.interceptors

import com.evdanex.roadtravel.basiclibrary.network.models.ApiError

/**
 * 默认错误处理器
 * 
 * 提供基础的错误处理功能，将错误信息打印到标准输出
 */
class DefaultErrorHandler : ErrorHandler {
    
    override fun onNetworkError(error: ApiError) {
        logError("网络错误", error)
    }
    
    override fun onHttpError(error: ApiError, httpCode: Int) {
        logError("HTTP错误($httpCode)", error)
    }
    
    override fun onBusinessError(error: ApiError) {
        logError("业务错误", error)
    }
    
    override fun onParseError(error: ApiError) {
        logError("解析错误", error)
    }
    
    override fun onUnknownError(error: ApiError) {
        logError("未知错误", error)
    }
    
    private fun logError(type: String, error: ApiError) {
        println("[$type] Code: ${error.code}, Message: ${error.message}")
        // The details line is printed only when details is non-null.
        error.details?.let { println("Details: $it") }
    }
}
