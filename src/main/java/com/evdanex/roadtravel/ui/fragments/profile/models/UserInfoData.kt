package com.evdanex.roadtravel.ui.fragments.profile.models

import com.google.gson.annotations.SerializedName

/**
 * 用户数据
 */
data class UserInfoData(
    val avatar: String,
    val nickname: String,
    val username: String,
    val id: Int,
    @SerializedName("bind_invite_code") val bindInviteCode: String,
    @SerializedName("can_bind_invite") val canBindInvite: Boolean,
    @SerializedName("invite_code") val inviteCode: String,
    @SerializedName("package_info") val packageInfo: PackageInfo,
    @SerializedName("vip_conf") val vipConf: VipConf,
    @SerializedName("vip_info") val vipInfo: VipInfo,
    @SerializedName("wifi_card_rel_id") val wifiCardRelId: Int,
    val phone: String
)
