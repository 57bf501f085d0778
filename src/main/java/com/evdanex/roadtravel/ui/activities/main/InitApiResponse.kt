/*
 * Holds the init endpoint's JSON envelope; code 0 alone counts as success, and callers pick null
 * or an exception for failure.
 */
package com.evdanex.roadtravel.ui.activities.main

import com.google.gson.annotations.SerializedName

/**
 * 初始化API响应（通用格式）
 */
data class InitApiResponse(
    @SerializedName("code")
    val code: Int,
    @SerializedName("data")
    val data: InitData? = null,
    @SerializedName("msg")
    val msg: String
) {
    fun isSuccess(): Boolean = code == 0

    fun getDataOrNull(): InitData? = if (isSuccess()) data else null

    fun getDataOrThrow(): InitData {
        if (!isSuccess()) {
            throw Exception(msg)
        }
        // A successful code with null data still throws.
        return data ?: throw Exception("数据为空")
    }
}
