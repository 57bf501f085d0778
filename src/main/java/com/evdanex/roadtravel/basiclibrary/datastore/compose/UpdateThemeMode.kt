/*
 * Passes newTheme unchanged to the repository's theme setter, logging and swallowing any Exception
 * it throws.
 */
package com.evdanex.roadtravel.basiclibrary.datastore.compose

import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository
import com.evdanex.roadtravel.basiclibrary.logger.LogManager

suspend fun updateThemeMode(repository: DataStoreRepository, newTheme: String) {
    try {
        repository.setThemeMode(newTheme)
    } catch (e: Exception) {
        LogManager.e("DataStoreCompose", "更新主题失败", e)
    }
}
