/*
 * Stores favorited PlanItem records as one JSON array string under a single DataStore preference
 * key, decoding it with Gson on every read. Reads go through getFavoritePlans for a one-time list
 * or getFavoritePlansFlow for a decoded list per value the key's flow emits. Add and remove load
 * the whole list, change it in memory, serialize it again and write the full string back. Two
 * items count as the same favorite when their planId values or their aiReqid values are equal.
 * Failures are logged and turned into an empty list, false or 0 rather than thrown to callers.
 */
package com.evdanex.roadtravel.data.repository

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository
import com.evdanex.roadtravel.basiclibrary.datastore.model.PreferenceKey
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.ui.fragments.home.models.PlanItem
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * ============================================
 * 收藏数据仓库
 * ============================================
 * 
 * 功能：
 * 1. 管理收藏的行程列表
 * 2. 收藏/取消收藏操作
 * 3. 查询收藏状态
 * 
 * 存储方式：
 * - 使用 DataStore 存储 JSON 格式的收藏列表
 */
@Singleton
class FavoriteRepository @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * Shared store instance; every read and write of the favorites key goes through it.
     */
    private val dataStoreRepository = DataStoreRepository.getInstance()

    /**
     * One Gson instance serves both decoding in the read paths and encoding in add and remove.
     */
    private val gson = Gson()
    
    companion object {
        private const val TAG = "FavoriteRepository"
        
        /**
         * 收藏列表存储键
         * 
         * JSON 格式：[PlanItem, PlanItem, ...]
         */
        private val FAVORITE_PLANS_KEY = PreferenceKey.string(
            key = "favorite_plans_json",
            defaultValue = "[]",
            description = "收藏的行程列表（JSON格式）"
        )
    }
    
    /**
     * ============================================
     * 获取收藏列表（Flow方式，自动更新）
     * ============================================
     * 
     * @return 收藏列表的Flow
     */
    fun getFavoritePlansFlow(): Flow<List<PlanItem>> {
        return dataStoreRepository.getValueFlow(FAVORITE_PLANS_KEY).map { jsonString ->
            try {
                // Blank text and the key's default "[]" return an empty list without calling Gson,
                // so an unset key reads as no favorites.
                if (jsonString.isNullOrBlank() || jsonString == "[]") {
                    emptyList()
                } else {
                    // 解析 JSON 字符串为列表
                    val type = object : TypeToken<List<PlanItem>>() {}.type
                    // The anonymous TypeToken subclass keeps the generic List<PlanItem> type that
                    // erasure would lose; a null result from Gson, such as for the JSON text null,
                    // becomes an empty list.
                    gson.fromJson<List<PlanItem>>(jsonString, type) ?: emptyList()
                }
            } catch (e: Exception) {
                // Because the exception is caught inside map, one malformed stored value yields an
                // empty list for that emission and the flow keeps running.
                LogManager.e(TAG, "解析收藏列表失败", e)
                emptyList()
            }
        }
    }
    
    /**
     * ============================================
     * 获取收藏列表（普通方式）
     * ============================================
     * 
     * @return 收藏列表
     */
    suspend fun getFavoritePlans(): List<PlanItem> {
        return try {
            // This catch also covers a failing store read, not only a parse error.
            val jsonString = dataStoreRepository.getValue(FAVORITE_PLANS_KEY)
            if (jsonString.isNullOrBlank() || jsonString == "[]") {
                emptyList()
            } else {
                val type = object : TypeToken<List<PlanItem>>() {}.type
                gson.fromJson<List<PlanItem>>(jsonString, type) ?: emptyList()
            }
        } catch (e: Exception) {
            LogManager.e(TAG, "获取收藏列表失败", e)
            emptyList()
        }
    }
    
    /**
     * ============================================
     * 添加收藏
     * ============================================
     * 
     * @param planItem 要收藏的 PlanItem
     * @return true-添加成功或已收藏，false-添加失败
     */
    suspend fun addFavorite(planItem: PlanItem): Boolean {
        return try {
            // Copied into a mutable list so the new item can be inserted before it is written
            // back.
            val currentList = getFavoritePlans().toMutableList()
            
            // 检查是否已经收藏（通过 planId 或 aiReqid）
            val existingIndex = currentList.indexOfFirst {
                // Either field alone is enough: a stored item with planId A and aiReqid X matches
                // a new item with planId B and aiReqid X.
                it.planId == planItem.planId || it.aiReqid == planItem.aiReqid
            }
            
            LogManager.d(TAG, "准备添加收藏: ${planItem.subject}, planId=${planItem.planId}, aiReqid=${planItem.aiReqid}")
            LogManager.d(TAG, "当前收藏列表大小: ${currentList.size}")
            LogManager.d(TAG, "检查重复结果: existingIndex=$existingIndex")
            
            // A duplicate returns true with no write, so repeated adds do nothing and the stored
            // copy keeps its old fields.
            if (existingIndex != -1) {
                LogManager.d(TAG, "行程已经收藏: ${planItem.subject}")
                true
            } else {
                // 标记为已收藏
                val favoritedItem = planItem.copy(isOwn = true)
                
                // 添加到列表开头
                currentList.add(0, favoritedItem)
                
                // 保存到本地
                val jsonString = gson.toJson(currentList)
                // The whole list is replaced in one write; if toJson throws, nothing is stored and
                // false is returned.
                dataStoreRepository.setValue(FAVORITE_PLANS_KEY, jsonString)
                
                LogManager.d(TAG, "添加收藏成功: ${planItem.subject}, 新列表大小: ${currentList.size}")
                true
            }
        } catch (e: Exception) {
            LogManager.e(TAG, "添加收藏失败", e)
            false
        }
    }
    
    /**
     * ============================================
     * 取消收藏
     * ============================================
     * 
     * @param planItem 要取消收藏的 PlanItem
     * @return true-取消成功，false-取消失败或未收藏
     */
    suspend fun removeFavorite(planItem: PlanItem): Boolean {
        return try {
            val currentList = getFavoritePlans().toMutableList()
            
            // 查找并移除
            val removed = currentList.removeAll {
                // removeAll drops every match, so one stored entry sharing the planId and another
                // sharing the aiReqid are both removed in one call.
                it.planId == planItem.planId || it.aiReqid == planItem.aiReqid
            }
            
            // Nothing matched, so the stored value is left as it was.
            if (!removed) {
                LogManager.d(TAG, "收藏中未找到该行程: ${planItem.subject}")
                false
            } else {
                // 保存到本地
                val jsonString = gson.toJson(currentList)
                dataStoreRepository.setValue(FAVORITE_PLANS_KEY, jsonString)
                
                LogManager.d(TAG, "移除收藏成功: ${planItem.subject}")
                true
            }
        } catch (e: Exception) {
            LogManager.e(TAG, "移除收藏失败", e)
            false
        }
    }
    
    /**
     * ============================================
     * 检查是否已收藏
     * ============================================
     * 
     * @param planItem 要检查的 PlanItem
     * @return true-已收藏，false-未收藏
     */
    suspend fun isFavorite(planItem: PlanItem): Boolean {
        return try {
            val currentList = getFavoritePlans()
            // Uses the same matching rule as add and remove, so toggle's choice agrees with what
            // those methods find.
            currentList.any {
                it.planId == planItem.planId || it.aiReqid == planItem.aiReqid
            }
        } catch (e: Exception) {
            LogManager.e(TAG, "检查收藏状态失败", e)
            false
        }
    }
    
    /**
     * ============================================
     * 切换收藏状态（收藏/取消收藏）
     * ============================================
     * 
     * @param planItem 要切换的 PlanItem
     * @return true-操作成功，false-操作失败
     */
    suspend fun toggleFavorite(planItem: PlanItem): Boolean {
        // If the status check fails it returns false, so toggle then tries an add; the result is
        // whatever add or remove returns.
        return if (isFavorite(planItem)) {
            removeFavorite(planItem)
        } else {
            addFavorite(planItem)
        }
    }
    
    /**
     * ============================================
     * 清空收藏列表
     * ============================================
     * 
     * @return true-清空成功，false-清空失败
     */
    suspend fun clearFavorites(): Boolean {
        return try {
            // Writes the same "[]" that the read paths treat as empty and that the key uses as its
            // default.
            dataStoreRepository.setValue(FAVORITE_PLANS_KEY, "[]")
            LogManager.d(TAG, "清空收藏列表成功")
            true
        } catch (e: Exception) {
            LogManager.e(TAG, "清空收藏列表失败", e)
            false
        }
    }
    
    /**
     * ============================================
     * 获取收藏数量
     * ============================================
     * 
     * @return 收藏数量
     */
    suspend fun getFavoriteCount(): Int {
        return try {
            // Counts by decoding the full list; getFavoritePlans already turns its own failures
            // into an empty list, which gives 0 here.
            getFavoritePlans().size
        } catch (e: Exception) {
            LogManager.e(TAG, "获取收藏数量失败", e)
            0
        }
    }
}
