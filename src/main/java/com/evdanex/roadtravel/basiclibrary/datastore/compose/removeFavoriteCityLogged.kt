/*
 * Removes a city from the repository's favorites and logs any Exception under the DataStoreCompose
 * tag instead of rethrowing it.
 */
package com.evdanex.roadtravel.basiclibrary.datastore.compose

import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository
import com.evdanex.roadtravel.basiclibrary.logger.LogManager

suspend fun removeFavoriteCityLogged(
    repository: DataStoreRepository,
    city: String
) {
    try {
        repository.removeFavoriteCity(city)
    } catch (e: Exception) {
        LogManager.e("DataStoreCompose", "移除收藏城市失败", e)
    }
}
