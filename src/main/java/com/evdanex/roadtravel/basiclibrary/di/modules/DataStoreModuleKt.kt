/*
 * Reports whether DataStoreManager has been initialised by reading its private isInitialized
 * boolean through reflection. If that lookup throws, it calls getAllData() and treats any
 * exception as not initialised.
 */
@file:JvmName("DataStoreModuleKt")

package com.evdanex.roadtravel.basiclibrary.di.modules

import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreManager
import kotlinx.coroutines.runBlocking

/**
 * 扩展函数检查 DataStoreManager 是否已初始化
 */
internal fun DataStoreManager.isInitialized(): Boolean {
    return try {
        // 通过反射检查私有字段 isInitialized
        val field = DataStoreManager::class.java.getDeclaredField("isInitialized")
        field.isAccessible = true
        field.getBoolean(DataStoreManager)
    } catch (e: Exception) {
        // 如果反射失败，采用保守策略：尝试获取数据来验证初始化状态
        try {
            // runBlocking holds the calling thread until getAllData() completes.
            runBlocking { getAllData() }
            true
        } catch (e: Exception) {
            false
        }
    }
}
