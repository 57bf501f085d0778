/*
 * Holds the membership summary for the profile screen and builds it from server user info. A
 * packageId above zero counts as having a package. Otherwise fixed placeholder texts replace the
 * name and the expiry. The expiry arrives as a seconds timestamp and is formatted as a
 * Chinese-locale date.
 */
package com.evdanex.roadtravel.ui.fragments.profile

import com.evdanex.roadtravel.ui.fragments.profile.models.UserInfoData

/**
 * 会员信息类
 */
data class MembershipInfo(
    val type: String = "体验版",
    val expiryDate: String = "2024年8月31日",
    val points: Int = 3234,
    val isVip: Boolean = false
) {
    companion object {
        /**
         * 从服务器用户信息创建会员信息
         */
        fun fromServerUserInfo(userInfo: UserInfoData): MembershipInfo {
            // isVip is not passed here, so it always keeps its default of false.
            return MembershipInfo(
                type = if (userInfo.packageInfo.packageId > 0) userInfo.packageInfo.packageName else "暂无套餐",
                expiryDate = if (userInfo.packageInfo.packageId > 0) {
                    formatExpiryDate(userInfo.packageInfo.expireAt)
                } else "无有效期",
                points = userInfo.packageInfo.amount
            )
        }
        
        /**
         * 格式化过期时间
         */
        private fun formatExpiryDate(timestamp: Long): String {
            // Any exception during formatting returns a fixed placeholder string instead of
            // propagating.
            return try {
                // The timestamp is in seconds, so 90 becomes 90000 milliseconds.
                val date = java.util.Date(timestamp * 1000) // 转换为毫秒
                val sdf = java.text.SimpleDateFormat("yyyy年MM月dd日", java.util.Locale.CHINA)
                sdf.format(date)
            } catch (e: Exception) {
                "未知"
            }
        }
    }
}
