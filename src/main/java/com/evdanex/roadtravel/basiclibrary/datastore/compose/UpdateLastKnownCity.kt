/*
 * Saves newCity as the last known city through the repository; a failing write is only logged, so
 * callers get no error back.
 */
package com.evdanex.roadtravel.basiclibrary.datastore.compose

import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository
import com.evdanex.roadtravel.basiclibrary.logger.LogManager

suspend fun updateLastKnownCity(repository: DataStoreRepository, newCity: String) {
    try {
        repository.setLastKnownCity(newCity)
    } catch (e: Exception) {
        LogManager.e("DataStoreCompose", "更新城市失败", e)
    }
}
