/*
 * Adds a city to the repository's favorites and logs any Exception under the DataStoreCompose tag
 * instead of rethrowing it.
 */
package com.evdanex.roadtravel.basiclibrary.datastore.compose

import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository
import com.evdanex.roadtravel.basiclibrary.logger.LogManager

// 带日志的仓库操作
suspend fun addFavoriteCityLogged(
    repository: DataStoreRepository,
    city: String
) {
    try {
        repository.addFavoriteCity(city)
    } catch (e: Exception) {
        LogManager.e("DataStoreCompose", "添加收藏城市失败", e)
    }
}
