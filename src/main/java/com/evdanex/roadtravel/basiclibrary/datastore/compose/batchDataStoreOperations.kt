/*
 * Runs suspend operations one after another in list order and logs a failure instead of rethrowing
 * it.
 */
package com.evdanex.roadtravel.basiclibrary.datastore.compose

import com.evdanex.roadtravel.basiclibrary.logger.LogManager

/**
 * 依次执行多个DataStore操作
 */
suspend fun batchDataStoreOperations(operations: List<suspend () -> Unit>) {
    try {
        // A throw ends the loop, so the operations after the failing one never run.
        operations.forEach { operation ->
            operation()
        }
    } catch (e: Exception) {
        LogManager.e("DataStoreCompose", *arrayOf<Any>("批量DataStore操作失败", e))
    }
}
