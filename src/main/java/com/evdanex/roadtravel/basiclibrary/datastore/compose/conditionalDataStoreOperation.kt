/*
 * Runs one suspend operation and logs any Exception it throws, so the caller never receives it.
 */
package com.evdanex.roadtravel.basiclibrary.datastore.compose

import com.evdanex.roadtravel.basiclibrary.logger.LogManager

/**
 * 带条件的异步操作函数
 */
suspend fun conditionalDataStoreOperation(
    operation: suspend () -> Unit
) {
    try {
        operation()
    } catch (e: Exception) {
        LogManager.e("DataStoreCompose", "条件DataStore操作失败", e)
    }
}
