/*
 * Provides one app-wide preferences DataStore, with typed get, set and remove operations on
 * PreferenceKey entries plus whole-store helpers. init must run first: it stores the application
 * context, and every operation reaches the store through the dataStore getter, which throws
 * IllegalStateException until then. Writes go through DataStore.edit, log, and rethrow any
 * failure. Reads take the current snapshot and never throw. They fall back to the key's default
 * value, false, an empty map or 0.
 */
package com.evdanex.roadtravel.basiclibrary.datastore.core

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.SharedPreferencesMigration
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStore
import com.evdanex.roadtravel.basiclibrary.datastore.config.DataStoreConfig
import com.evdanex.roadtravel.basiclibrary.datastore.model.PreferenceKey
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// 使用kotlin扩展内置委托来简化单例的创建过程
// 这个委托确保 preferencesDataStore 只会被实例化一次，并且保证了线程安全
private val Context.dataStore: DataStore<Preferences> by
                                        preferencesDataStore(
                                            name = DataStoreConfig.DEFAULT_DATASTORE_NAME,
                                            // 首次打开时从原 SharedPreferences 迁移数据（迁移后删除原数据）
                                            produceMigrations = { context ->
                                                if (DataStoreConfig.Migration.ENABLED) {
                                                    // When enabled, entries from the named
                                                    // SharedPreferences file are copied in before the
                                                    // store serves its first read or write.
                                                    listOf(SharedPreferencesMigration(context, DataStoreConfig.Migration.SHARED_PREFERENCES_NAME))
                                                } else {
                                                    emptyList()
                                                }
                                            }
                                        )

// DataStoreManager数据管理工具类
object DataStoreManager {
    private const val TAG = "DataStoreManager"

    private lateinit var applicationContext: Context
    // Set only after applicationContext has been assigned, so a true value means the lateinit
    // field is safe to read.
    private var isInitialized = false

    // Resolved on every access rather than cached, so each operation re-checks initialization
    // before touching the lateinit context.
    private val dataStore: DataStore<Preferences>
        get() {
            checkInitialized()
            return applicationContext.dataStore
        }

    // 初始化方法
    fun init(context: Context) {
        if (isInitialized) {
            LogManager.w(TAG, "DataStoreManager已经初始化，跳过重复初始化")
            return
        }

        try {
            // Keeping the application context rather than the caller's means the singleton holds
            // no reference to a short-lived component such as an Activity.
            applicationContext = context.applicationContext
            isInitialized = true
            LogManager.d("DataStoreManager DataStore管理器初始化成功")
        } catch (e: Exception) {
            LogManager.e("DataStoreManager DataStore管理器初始化失败", *arrayOf<Any>(e))
            throw e
        }
    }

    // 检查初始化状态
    private fun checkInitialized() {
        if (!isInitialized) {
            throw IllegalStateException("DataStoreManager未初始化，请先调用init()方法")
        }
    }

    // 存储数据
    suspend fun <T : Any> setValue(key: PreferenceKey<T>, value: T) {
        try {
            // edit is an atomic read-modify-write. If the write to disk fails, the exception
            // reaches the catch below and is rethrown to the caller.
            dataStore.edit { preferences ->
                preferences[key.key] = value
            }
            LogManager.d("DataStoreManager 数据存储成功: ${key.name}")
        } catch (e: Exception) {
            LogManager.e("DataStoreManager 数据存储失败: ${key.name}", *arrayOf<Any>(e))
            throw e
        }
    }

    /**
     * 读取数据（Flow方式）
     * @param key 数据键
     * @return Flow<T> 数据流
     */
    fun <T : Any> getValueFlow(key: PreferenceKey<T>): Flow<T> {
        // catch sits before map, so an IOException becomes empty preferences. The map step then
        // yields key.defaultValue, and the flow keeps running instead of failing.
        return dataStore.data
            .catch { exception ->
                when (exception) {
                    is IOException -> {
                        LogManager.w(TAG, "读取数据时发生IO异常，返回默认值: ${key.name}", exception)
                        emit(emptyPreferences())
                    }
                    else -> {
                        LogManager.e(TAG, "读取数据时发生未知异常: ${key.name}", exception)
                        // Non-IO failures are not absorbed here and end the flow for the
                        // collector.
                        throw exception
                    }
                }
            }
            .map { preferences ->
                preferences[key.key] ?: key.defaultValue
            }
    }

    /**
     * 读取数据（一次性读取）
     * @param key 数据键
     * @return T 数据值（如果不存在则返回默认值）
     */
    suspend fun <T : Any> getValue(key: PreferenceKey<T>): T {
        return try {
            // first() takes the current value and stops collecting. Because getValueFlow reads
            // dataStore inside this try, calling getValue before init also returns the default
            // rather than throwing.
            getValueFlow(key).first()
        } catch (e: Exception) {
            LogManager.e(TAG, *arrayOf<Any>("获取数据失败: ${key.name}", e))
            key.defaultValue
        }
    }

    /**
     * 删除数据
     * @param key 数据键
     */
    suspend fun <T : Any> removeValue(key: PreferenceKey<T>) {
        try {
            dataStore.edit { preferences ->
                preferences.remove(key.key)
            }
            LogManager.d("DataStoreManager 数据删除成功: ${key.name}")
        } catch (e: Exception) {
            LogManager.e("DataStoreManager 数据删除失败: ${key.name}", *arrayOf<Any>(e))
            throw e
        }
    }

    /**
     * 清除所有数据
     */
    suspend fun clearAll() {
        try {
            dataStore.edit { preferences ->
                preferences.clear()
            }
            LogManager.d("DataStoreManager 所有数据清除成功")
        } catch (e: Exception) {
            LogManager.e("DataStoreManager 清除所有数据失败", e)
            throw e
        }
    }

    /**
     * 检查数据是否存在
     * @param key 数据键
     * @return Boolean 是否存在
     */
    suspend fun <T : Any> containsKey(key: PreferenceKey<T>): Boolean {
        return try {
            // Checks presence only: a key stored with a value equal to its default still counts as
            // present.
            dataStore.data.first().contains(key.key)
        } catch (e: Exception) {
            LogManager.e("DataStoreManager 检查数据是否存在失败: ${key.name}", *arrayOf<Any>(e))
            false
        }
    }

    /**
     * 获取所有数据
     * @return Map<String, Any> 所有数据
     */
    suspend fun getAllData(): Map<String, Any> {
        return try {
            // Keys are flattened to their string names, so the returned map loses each entry's
            // type information.
            dataStore.data.first().asMap().mapKeys { it.key.name }
        } catch (e: Exception) {
            LogManager.e("DataStoreManager 获取所有数据失败", e)
            emptyMap()
        }
    }

    /**
     * 批量操作（在同一个事务中执行多个操作）
     * @param operations 批量操作
     */
    suspend fun batchOperation(operations: suspend (MutablePreferences) -> Unit) {
        try {
            // Every change made by operations is committed in one write. If operations throws,
            // none of its changes are kept and the exception is rethrown.
            dataStore.edit { preferences ->
                operations(preferences)
            }
            LogManager.d("DataStoreManager 批量操作执行成功")
        } catch (e: Exception) {
            LogManager.e("DataStoreManager 批量操作执行失败", *arrayOf<Any>(e))
            throw e
        }
    }

    /**
     * 获取DataStore的大小
     * @return Int 数据项数量
     */
    suspend fun getSize(): Int {
        return try {
            // Counts the entries in the current snapshot. A failure is logged and reported as 0,
            // the same as an empty store.
            dataStore.data.first().asMap().size
        } catch (e: Exception) {
            LogManager.e("DataStoreManager 获取DataStore大小失败", e)
            0
        }
    }
}
