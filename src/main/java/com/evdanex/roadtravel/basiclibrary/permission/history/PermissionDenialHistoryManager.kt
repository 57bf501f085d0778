/*
 * Stores a per-permission history of denials as JSON strings in a Preferences DataStore, one key
 * per permission named with the "denial_history_" prefix. The only instance comes from
 * getInstance, which binds it to the application context. recordDenial does a read-modify-write
 * inside a single DataStore edit. The read methods decode the same keys and fall back to an empty
 * history when data is missing or unreadable. The bulk methods find entries by key prefix, and the
 * statistics are computed from getAllDenialHistories.
 */
package com.evdanex.roadtravel.basiclibrary.permission.history

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import com.google.gson.Gson
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionDenialHistory
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionDenialRecord
import com.evdanex.roadtravel.basiclibrary.permission.utils.PermissionLogger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * 权限拒绝历史管理器
 * 使用DataStore存储权限拒绝历史记录
 */
class PermissionDenialHistoryManager private constructor(private val context: Context) {
    
    /**
     * The delegate creates the DataStore lazily, on first access, for the file named
     * DATASTORE_NAME; the private constructor limits creation to getInstance.
     */
    private val Context.permissionDenialHistoryDataStore: DataStore<Preferences> by preferencesDataStore(name = DATASTORE_NAME)
    
    /**
     * Resolved once at construction from the application context held by this instance.
     */
    private val dataStore = context.permissionDenialHistoryDataStore
    /**
     * Gson both writes and reads the stored JSON, so the field names of PermissionDenialHistory
     * define the persisted format.
     */
    private val gson = Gson()
    
    companion object {
        private const val TAG = "PermissionDenialHistoryManager"
        private const val DATASTORE_NAME = "permission_denial_history"
        
        // Volatile lets the unlocked first check in getInstance see an instance another thread has
        // published.
        @Volatile
        private var INSTANCE: PermissionDenialHistoryManager? = null
        
        fun getInstance(context: Context): PermissionDenialHistoryManager {
            // Double-checked locking: the second check inside synchronized ensures two concurrent
            // first callers still create only one instance.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: PermissionDenialHistoryManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
    
    /**
     * 记录权限拒绝
     */
    suspend fun recordDenial(
        permission: String,
        isPermanentDenial: Boolean = false,
        reason: String? = null,
        source: String? = null
    ) {
        // Exceptions from building or saving the record are logged and swallowed, so callers
        // cannot tell whether the denial was persisted.
        try {
            PermissionLogger.d(TAG, "开始记录权限拒绝: $permission")
            
            // The timestamp is taken at call time, before the edit block runs.
            val newRecord = PermissionDenialRecord(
                permission = permission,
                timestamp = System.currentTimeMillis(),
                isPermanentDenial = isPermanentDenial,
                reason = reason,
                source = source
            )
            
            // The current history is read inside the edit block, then the whole
            // updated history is written back as one JSON string.
            // The key format "denial_history_<permission>" must match the other methods here.
            // getAllDenialHistories and clearAllDenialHistories find entries only by this prefix.
            val key = stringPreferencesKey("denial_history_$permission")
            dataStore.edit { preferences ->
                val historyJson = preferences[key]
                val currentHistory = if (historyJson.isNullOrEmpty()) {
                    PermissionDenialHistory(permission = permission)
                } else {
                    // Corrupt JSON is replaced by a fresh history rather than failing the edit.
                    // For example, with an unparsable stored value and one new denial, the saved
                    // history holds just that one record and the earlier ones are lost.
                    runCatching { gson.fromJson(historyJson, PermissionDenialHistory::class.java) }
                        .getOrElse { PermissionDenialHistory(permission = permission) }
                }
                PermissionLogger.d(TAG, "当前拒绝历史: 拒绝次数=${currentHistory.totalDenialCount}")
                
                // The returned history is what gets written, so only the return value of
                // addDenialRecord matters here.
                val updatedHistory = currentHistory.addDenialRecord(newRecord)
                PermissionLogger.d(TAG, "更新后拒绝历史: 拒绝次数=${updatedHistory.totalDenialCount}")
                
                // DataStore commits the whole edit block atomically, so concurrent recordDenial
                // calls do not overwrite each other's records.
                preferences[key] = gson.toJson(updatedHistory)
            }
            
            PermissionLogger.d(TAG, "权限拒绝记录保存成功: $permission, 永久拒绝: $isPermanentDenial")
            
        } catch (e: Exception) {
            PermissionLogger.e(TAG, "记录权限拒绝失败: $permission", e)
        }
    }
    
    /**
     * 获取权限拒绝历史
     */
    suspend fun getDenialHistory(permission: String): PermissionDenialHistory {
        // This reads a one-shot snapshot through first(). A missing entry, a parse error and a
        // read error all yield an empty history, so callers cannot tell "never denied" from
        // "unreadable".
        return try {
            val key = stringPreferencesKey("denial_history_$permission")
            val preferences = dataStore.data.first()
            val historyJson = preferences[key]
            
            if (historyJson.isNullOrEmpty()) {
                PermissionDenialHistory(permission = permission)
            } else {
                gson.fromJson(historyJson, PermissionDenialHistory::class.java)
            }
        } catch (e: Exception) {
            PermissionLogger.e(TAG, "获取权限拒绝历史失败: $permission", e)
            PermissionDenialHistory(permission = permission)
        }
    }
    
    /**
     * 获取权限拒绝历史流
     */
    fun getDenialHistoryFlow(permission: String): Flow<PermissionDenialHistory> {
        val key = stringPreferencesKey("denial_history_$permission")
        // DataStore emits on any change to the file, so collectors may receive equal histories
        // repeatedly when unrelated keys change.
        return dataStore.data.map { preferences ->
            try {
                val historyJson = preferences[key]
                if (historyJson.isNullOrEmpty()) {
                    PermissionDenialHistory(permission = permission)
                } else {
                    gson.fromJson(historyJson, PermissionDenialHistory::class.java)
                }
            } catch (e: Exception) {
                PermissionLogger.e(TAG, "获取权限拒绝历史流失败: $permission", e)
                PermissionDenialHistory(permission = permission)
            }
        }
    }
    
    /**
     * 获取所有权限拒绝历史
     */
    suspend fun getAllDenialHistories(): Map<String, PermissionDenialHistory> {
        return try {
            val preferences = dataStore.data.first()
            val result = mutableMapOf<String, PermissionDenialHistory>()
            
            // Only String values under the prefix are considered; other keys in the same file are
            // ignored.
            preferences.asMap().forEach { (key, value) ->
                if (key.name.startsWith("denial_history_") && value is String) {
                    try {
                        val history = gson.fromJson(value, PermissionDenialHistory::class.java)
                        // The result is keyed by the permission stored inside the JSON, not by the
                        // key suffix; two entries naming the same permission collapse into
                        // whichever is iterated last.
                        result[history.permission] = history
                    } catch (e: Exception) {
                        // A single unparsable entry is logged and skipped, while the others are
                        // still returned.
                        PermissionLogger.e(TAG, "解析权限拒绝历史失败: ${key.name}", e)
                    }
                }
            }
            
            result
        } catch (e: Exception) {
            PermissionLogger.e(TAG, "获取所有权限拒绝历史失败", e)
            emptyMap()
        }
    }
    
    /**
     * 清除权限拒绝历史
     */
    suspend fun clearDenialHistory(permission: String) {
        try {
            val key = stringPreferencesKey("denial_history_$permission")
            // Removing a key that is not present leaves the data unchanged.
            dataStore.edit { preferences ->
                preferences.remove(key)
            }
            PermissionLogger.d(TAG, "清除权限拒绝历史: $permission")
        } catch (e: Exception) {
            PermissionLogger.e(TAG, "清除权限拒绝历史失败: $permission", e)
        }
    }
    
    /**
     * 清除所有权限拒绝历史
     */
    suspend fun clearAllDenialHistories() {
        try {
            // Only keys with the prefix are removed, so any other preferences in this file
            // survive.
            dataStore.edit { preferences ->
                val keysToRemove = preferences.asMap()
                    .keys
                    .filter { it.name.startsWith("denial_history_") }
                
                keysToRemove.forEach { key: Preferences.Key<*> ->
                    preferences.remove(key)
                }
            }
            PermissionLogger.d(TAG, "清除所有权限拒绝历史")
        } catch (e: Exception) {
            PermissionLogger.e(TAG, "清除所有权限拒绝历史失败", e)
        }
    }
    
    /**
     * 检查权限是否应该显示拒绝提示
     */
    suspend fun shouldShowDenialDialog(permission: String, threshold: Int = 1): Boolean {
        return try {
            // getDenialHistory already absorbs its own failures, so this catch only sees
            // exceptions thrown by exceedsDenialThreshold.
            val history = getDenialHistory(permission)
            history.exceedsDenialThreshold(threshold)
        } catch (e: Exception) {
            PermissionLogger.e(TAG, "检查是否显示拒绝提示失败: $permission", e)
            false
        }
    }
    
    /**
     * 检查权限是否被永久拒绝
     */
    suspend fun hasBeenPermanentlyDenied(permission: String): Boolean {
        return try {
            // As in shouldShowDenialDialog, a failed read arrives here as an empty history rather
            // than as an exception.
            val history = getDenialHistory(permission)
            history.hasBeenPermanentlyDenied
        } catch (e: Exception) {
            PermissionLogger.e(TAG, "检查权限是否被永久拒绝失败: $permission", e)
            false
        }
    }
    
    /**
     * 获取拒绝统计信息
     */
    suspend fun getDenialStatistics(): PermissionDenialStatistics {
        return try {
            // Counts cover only entries that parsed. For example, A with 3 denials (1 permanent)
            // and B with 5 (0 permanent) give 2 permissions, 8 denials, 1 permanent, and B as most
            // denied with 5.
            val allHistories = getAllDenialHistories()
            val totalPermissions = allHistories.size
            val totalDenials = allHistories.values.sumOf { it.totalDenialCount }
            val totalPermanentDenials = allHistories.values.sumOf { it.permanentDenialCount }
            
            // For ties, maxByOrNull keeps the first maximum in iteration order. An empty map gives
            // null, which yields no permission and a count of 0.
            val mostDeniedPermission = allHistories.values
                .maxByOrNull { it.totalDenialCount }
            
            PermissionDenialStatistics(
                totalPermissions = totalPermissions,
                totalDenials = totalDenials,
                totalPermanentDenials = totalPermanentDenials,
                mostDeniedPermission = mostDeniedPermission?.permission,
                mostDeniedCount = mostDeniedPermission?.totalDenialCount ?: 0
            )
        } catch (e: Exception) {
            PermissionLogger.e(TAG, "获取权限拒绝统计信息失败", e)
            // Any failure yields a statistics object built from its default values.
            PermissionDenialStatistics()
        }
    }
}
