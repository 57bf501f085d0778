/*
 * Uses the same code/data/msg envelope as the home response, with code 0 meaning success, but
 * carries plan data.
 */
package com.evdanex.roadtravel.ui.fragments.home.models

import com.google.gson.annotations.SerializedName

data class PlansApiResponse(
    @SerializedName("code") val code: Int,
    @SerializedName("data") val data: PlansData? = null,
    @SerializedName("msg") val msg: String
) {
    fun isSuccess(): Boolean = code == 0
    fun getDataOrNull(): PlansData? = if (isSuccess()) data else null
    /**
     * Throws msg when code isn't 0, or a generic exception when data is null on success.
     */
    fun getDataOrThrow(): PlansData {
        if (!isSuccess()) throw Exception(msg)
        return data ?: throw Exception("数据为空")
    }
}
