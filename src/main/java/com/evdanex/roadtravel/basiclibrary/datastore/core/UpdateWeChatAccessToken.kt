/*
 * Stores a WeChat access token, an optional refresh token and its expiry time onto a
 * MutablePreferences being edited.
 */
package com.evdanex.roadtravel.basiclibrary.datastore.core

import androidx.datastore.preferences.core.MutablePreferences
import com.evdanex.roadtravel.basiclibrary.datastore.model.CommonPreferenceKeys

/**
 * 更新微信Access Token
 */
internal fun MutablePreferences.updateWeChatAccessToken(
    accessToken: String,
    refreshToken: String?,
    expiresTime: Long
) {
    this[CommonPreferenceKeys.WECHAT_ACCESS_TOKEN.key] = accessToken
    // A null refresh token leaves any previously stored refresh token in place rather than
    // removing it.
    refreshToken?.let { this[CommonPreferenceKeys.WECHAT_REFRESH_TOKEN.key] = it }
    this[CommonPreferenceKeys.WECHAT_TOKEN_EXPIRES_TIME.key] = expiresTime
}
