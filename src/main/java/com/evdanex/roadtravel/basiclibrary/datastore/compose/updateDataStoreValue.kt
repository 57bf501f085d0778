/*
 * Writes a new value for a typed preference key through DataStoreManager and logs a failed write
 * instead of throwing it.
 */
package com.evdanex.roadtravel.basiclibrary.datastore.compose

import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreManager
import com.evdanex.roadtravel.basiclibrary.datastore.model.PreferenceKey
import com.evdanex.roadtravel.basiclibrary.logger.LogManager

/**
 * 更新任意类型的值
 */
suspend fun <T : Any> updateDataStoreValue(key: PreferenceKey<T>, newValue: T) {
    try {
        DataStoreManager.setValue(key, newValue)
    } catch (e: Exception) {
        // The key's name goes into the message, so the log shows which key failed.
        LogManager.e("DataStoreCompose", "更新值失败: ${key.name}", e)
    }
}
