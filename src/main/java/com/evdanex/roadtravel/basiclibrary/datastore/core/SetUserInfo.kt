package com.evdanex.roadtravel.basiclibrary.datastore.core

import androidx.datastore.preferences.core.MutablePreferences

import com.evdanex.roadtravel.basiclibrary.datastore.model.CommonPreferenceKeys

/**
 * 设置用户信息的扩展函数
 *
 * 用于保存用户登录后获取的用户信息到DataStore中
 *
 * @receiver MutablePreferences 可变的 Preferences 实例
 * @param userId 用户ID
 * @param userName 用户名
 * @param phoneNum 手机号码
 * @param password 用户密码（不保存）
 */
fun MutablePreferences.setUserInfo(
    userId: String,
    userName: String,
    phoneNum: String,
    password: String
) {
    this[CommonPreferenceKeys.USER_ID.key] = userId
    this[CommonPreferenceKeys.USER_NAME.key] = userName
    this[CommonPreferenceKeys.USER_PHONE_NUM.key] = phoneNum
    
    // 密码不保存到本地（明文会随备份或存储泄露），已存的旧密码一并清除
    remove(CommonPreferenceKeys.USER_PASSWORD.key)
    
    this[CommonPreferenceKeys.IS_LOGGED_IN.key] = true
}
