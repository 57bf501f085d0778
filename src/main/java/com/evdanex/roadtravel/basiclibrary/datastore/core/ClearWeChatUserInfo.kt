/*
 * Removes every stored WeChat login key and then resets the shared account state to logged out.
 * The id and name are blanked and the login flag is set to false. Changes last only once the
 * caller writes this mutable snapshot back, for example inside a DataStore edit block.
 */
package com.evdanex.roadtravel.basiclibrary.datastore.core

import androidx.datastore.preferences.core.MutablePreferences

import com.evdanex.roadtravel.basiclibrary.datastore.model.CommonPreferenceKeys

/**
 * 清除微信用户信息的扩展函数
 *
 * 用于清除微信登录相关的所有用户信息
 *
 * @receiver MutablePreferences 可变的 Preferences 实例
 */
fun MutablePreferences.clearWeChatUserInfo() {
    // The WeChat keys are removed rather than blanked, so later reads find no value and fall back
    // to the reader's default.
    remove(CommonPreferenceKeys.WECHAT_OPEN_ID.key)
    remove(CommonPreferenceKeys.WECHAT_UNION_ID.key)
    remove(CommonPreferenceKeys.WECHAT_NICKNAME.key)
    remove(CommonPreferenceKeys.WECHAT_AVATAR.key)
    remove(CommonPreferenceKeys.WECHAT_SEX.key)
    remove(CommonPreferenceKeys.WECHAT_PROVINCE.key)
    remove(CommonPreferenceKeys.WECHAT_CITY.key)
    remove(CommonPreferenceKeys.WECHAT_COUNTRY.key)
    remove(CommonPreferenceKeys.WECHAT_ACCESS_TOKEN.key)
    remove(CommonPreferenceKeys.WECHAT_REFRESH_TOKEN.key)
    remove(CommonPreferenceKeys.WECHAT_TOKEN_EXPIRES_TIME.key)
    remove(CommonPreferenceKeys.WECHAT_LOGIN_TIME.key)

    // 清除基本信息
    this[CommonPreferenceKeys.USER_ID.key] = ""
    this[CommonPreferenceKeys.USER_NAME.key] = ""
    // The flag is set to false rather than removed, so login checks read an explicit false.
    this[CommonPreferenceKeys.IS_LOGGED_IN.key] = false
}
