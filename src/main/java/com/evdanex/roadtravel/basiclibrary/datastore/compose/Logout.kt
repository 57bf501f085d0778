/*
 * Runs the repository logout and logs any Exception under the DataStoreCompose tag instead of
 * passing it to the caller.
 */
package com.evdanex.roadtravel.basiclibrary.datastore.compose

import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository
import com.evdanex.roadtravel.basiclibrary.logger.LogManager

suspend fun logout(repository: DataStoreRepository) {
    try {
        repository.logout()
    } catch (e: Exception) {
        LogManager.e("DataStoreCompose", "登出失败", e)
    }
}
