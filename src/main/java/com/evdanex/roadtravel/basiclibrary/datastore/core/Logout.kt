/*
 * Resets account state to logged out by blanking the id, name and email and clearing the login
 * flag. WeChat keys stay in place.
 */
package com.evdanex.roadtravel.basiclibrary.datastore.core

import androidx.datastore.preferences.core.MutablePreferences

import com.evdanex.roadtravel.basiclibrary.datastore.model.CommonPreferenceKeys

/**
 * 用户登出的扩展函数
 *
 * 用于清除用户登录状态和相关数据
 *
 * @receiver MutablePreferences 可变的 Preferences 实例
 */
fun MutablePreferences.logout() {
    this[CommonPreferenceKeys.USER_ID.key] = ""
    this[CommonPreferenceKeys.USER_NAME.key] = ""
    this[CommonPreferenceKeys.USER_EMAIL.key] = ""
    this[CommonPreferenceKeys.IS_LOGGED_IN.key] = false
}
