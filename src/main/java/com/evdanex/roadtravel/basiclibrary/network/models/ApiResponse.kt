/*
 * Wraps a server reply of code, msg and data for Gson. Success means code 0, and message just
 * mirrors msg. getDataOrThrow turns a failed code, or success with absent data, into ApiException.
 * The success factory builds a code 0 reply for local use.
 */
package com.evdanex.roadtravel.basiclibrary.network.models

import com.google.gson.annotations.SerializedName

/**
 * 通用API响应（code为0表示成功）
 */
data class ApiResponse<T>(
    @SerializedName("code")
    val code: Int,
    @SerializedName("msg")
    val msg: String = "",
    @SerializedName("data")
    val data: T
) {
    /**
     * 是否成功
     */
    val isSuccess: Boolean
        get() = code == 0

    /**
     * 是否失败
     */
    val isFailure: Boolean
        get() = !isSuccess

    /**
     * 服务端消息（同msg）
     */
    val message: String
        get() = msg

    /**
     * 获取数据，失败或数据为空时抛出[ApiException]（Gson解析时data可能为null）
     */
    fun getDataOrThrow(): T {
        // Any non-zero code fails here, e.g. code 401 throws ApiException(401, msg), before data
        // is looked at.
        if (!isSuccess) throw ApiException(code, msg)
        // Gson can leave data null despite the non-null type; success with no data still throws,
        // keeping the code.
        return data ?: throw ApiException(code, "数据为空")
    }

    companion object {
        /**
         * 创建成功响应
         */
        fun <T> success(data: T, msg: String = "success"): ApiResponse<T> = ApiResponse(0, msg, data)
    }
}
