/*
 * Runs one suspend operation and logs any Exception it throws, so the caller never receives it.
 */
package com.evdanex.roadtravel.basiclibrary.datastore.compose

import com.evdanex.roadtravel.basiclibrary.logger.LogManager

/**
 * Compose 环境中的存储操作函数
 */
suspend fun dataStoreOperation(
    operation: suspend () -> Unit
) {
    try {
        operation()
    } catch (e: Exception) {
        LogManager.e("DataStoreCompose", "DataStore操作失败", e)
    }
}
