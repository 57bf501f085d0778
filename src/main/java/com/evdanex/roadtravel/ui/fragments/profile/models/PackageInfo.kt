package com.evdanex.roadtravel.ui.fragments.profile.models

import com.google.gson.annotations.SerializedName

/**
 * 套餐信息
 */
data class PackageInfo(
    val amount: Int,
    @SerializedName("expire_at") val expireAt: Long,
    @SerializedName("package_id") val packageId: Int,
    @SerializedName("package_name") val packageName: String
)
