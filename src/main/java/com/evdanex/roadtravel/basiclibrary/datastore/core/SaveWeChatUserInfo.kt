package com.evdanex.roadtravel.basiclibrary.datastore.core

import androidx.datastore.preferences.core.MutablePreferences

import com.evdanex.roadtravel.basiclibrary.datastore.model.CommonPreferenceKeys

/**
 * 保存微信用户信息的扩展函数
 *
 * 用于保存微信登录获取的用户信息到DataStore中
 *
 * @receiver MutablePreferences 可变的 Preferences 实例
 * @param openId 微信OpenID
 * @param unionId 微信UnionID
 * @param nickname 用户昵称
 * @param avatar 用户头像URL
 * @param sex 用户性别
 * @param province 省份信息
 * @param city 城市信息
 * @param country 国家信息
 * @param accessToken 微信访问令牌
 * @param refreshToken 微信刷新令牌
 * @param expiresTime 令牌过期时间
 * @param currentTime 当前时间戳
 */
fun MutablePreferences.saveWeChatUserInfo(
    openId: String,
    unionId: String?,
    nickname: String,
    avatar: String?,
    sex: String,
    province: String?,
    city: String?,
    country: String?,
    accessToken: String,
    refreshToken: String?,
    expiresTime: Long,
    currentTime: Long
) {
    this[CommonPreferenceKeys.WECHAT_OPEN_ID.key] = openId
    this[CommonPreferenceKeys.WECHAT_UNION_ID.key] = unionId ?: ""
    this[CommonPreferenceKeys.WECHAT_NICKNAME.key] = nickname
    this[CommonPreferenceKeys.WECHAT_AVATAR.key] = avatar ?: ""
    this[CommonPreferenceKeys.WECHAT_SEX.key] = sex
    this[CommonPreferenceKeys.WECHAT_PROVINCE.key] = province ?: ""
    this[CommonPreferenceKeys.WECHAT_CITY.key] = city ?: ""
    this[CommonPreferenceKeys.WECHAT_COUNTRY.key] = country ?: ""
    this[CommonPreferenceKeys.WECHAT_ACCESS_TOKEN.key] = accessToken
    this[CommonPreferenceKeys.WECHAT_REFRESH_TOKEN.key] = refreshToken ?: ""
    this[CommonPreferenceKeys.WECHAT_TOKEN_EXPIRES_TIME.key] = expiresTime
    this[CommonPreferenceKeys.WECHAT_LOGIN_TIME.key] = currentTime

    // 同时更新基本信息
    this[CommonPreferenceKeys.USER_ID.key] = openId
    this[CommonPreferenceKeys.USER_NAME.key] = nickname
    this[CommonPreferenceKeys.IS_LOGGED_IN.key] = true
}
