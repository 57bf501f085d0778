/*
 * Wraps a response in which code 0 marks success and data may be absent.
 */
package com.evdanex.roadtravel.ui.fragments.home.models

import com.google.gson.annotations.SerializedName

// ===== API 响应统一包装 =====
data class HomeApiResponse(
    @SerializedName("code") val code: Int,
    @SerializedName("data") val data: HomeData? = null,
    @SerializedName("msg") val msg: String
) {
    fun isSuccess(): Boolean = code == 0
    fun getDataOrNull(): HomeData? = if (isSuccess()) data else null
    /**
     * A nonzero code throws msg, and a success without data also throws, so callers always get
     * non-null data.
     */
    fun getDataOrThrow(): HomeData {
        if (!isSuccess()) throw Exception(msg)
        return data ?: throw Exception("数据为空")
    }
}
