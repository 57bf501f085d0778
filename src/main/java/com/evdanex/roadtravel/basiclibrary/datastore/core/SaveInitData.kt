/*
 * Flattens one InitData into separate preference keys, one value per key, including the nested
 * shareMiniTask and adConfig.integralPop fields. Each call overwrites every listed key, so the
 * last saved InitData wins.
 */
package com.evdanex.roadtravel.basiclibrary.datastore.core

import androidx.datastore.preferences.core.MutablePreferences

import com.evdanex.roadtravel.basiclibrary.datastore.model.CommonPreferenceKeys
import com.evdanex.roadtravel.ui.activities.main.InitData

/**
 * 保存初始化数据的扩展函数
 *
 * 将初始化数据保存到DataStore中，包括城区信息、服务信息、任务信息、成本信息和广告配置
 *
 * @receiver MutablePreferences 可变的 Preferences 实例
 * @param initData 初始化数据模型
 */
fun MutablePreferences.saveInitData(initData: InitData) {
    // Each value must fit the type declared by its key, because the typed setter is checked at
    // compile time.
    this[CommonPreferenceKeys.INIT_ZONE_ID.key] = initData.zoneId
    this[CommonPreferenceKeys.INIT_ZONE_NAME.key] = initData.zoneName
    this[CommonPreferenceKeys.INIT_LAT.key] = initData.lat
    this[CommonPreferenceKeys.INIT_LNG.key] = initData.lng
    this[CommonPreferenceKeys.INIT_SERVICE_WX.key] = initData.serviceWx
    this[CommonPreferenceKeys.INIT_SERVICE_EMAIL.key] = initData.serviceEmail
    // The nested objects are read directly, so their fields land under their own flat keys.
    this[CommonPreferenceKeys.INIT_SHARE_TASK_ID.key] = initData.shareMiniTask.taskId
    this[CommonPreferenceKeys.INIT_SHARE_TASK_DESC.key] = initData.shareMiniTask.shortDesc
    this[CommonPreferenceKeys.INIT_SHARE_TASK_VALUE.key] = initData.shareMiniTask.value
    this[CommonPreferenceKeys.INIT_PLAN_COST_AMOUNT.key] = initData.planCostAmount
    this[CommonPreferenceKeys.INIT_BIND_INVITE_GIVE.key] = initData.bindInviteGive
    this[CommonPreferenceKeys.INIT_PLAN_PDF_COST_AMOUNT.key] = initData.planPdfCostAmount
    this[CommonPreferenceKeys.INIT_PACKAGE_BUY_SERVICE.key] = initData.packageBuyService

    // 广告配置
    this[CommonPreferenceKeys.INIT_AD_TYPE.key] = initData.adConfig.integralPop.type
    // Only the integralPop entry of adConfig is cached, as type, id and amount.
    this[CommonPreferenceKeys.INIT_AD_ID.key] = initData.adConfig.integralPop.adId
    this[CommonPreferenceKeys.INIT_AD_AMOUNT.key] = initData.adConfig.integralPop.amount
}
