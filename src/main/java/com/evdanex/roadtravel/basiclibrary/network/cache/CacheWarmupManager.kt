/*
 * Warms up three backend calls in the background and can log whether cached entries exist for
 * them. Each warmup runs init, then home, then plans, and each step has its own try so one failure
 * does not stop the next. The only data passed between steps is the first hot tag from the home
 * response, which picks the category sent to the plans call. The two warmup entry points differ
 * only in the privacy check and their log text. Every public method returns at once and reports
 * only through the log.
 */
package com.evdanex.roadtravel.basiclibrary.network.cache

import android.content.Context

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.network.NetworkManager
import com.evdanex.roadtravel.basiclibrary.network.config.NetworkConfig

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 缓存预热管理器
 */
object CacheWarmupManager {
    
    /**
     * Shared log tag for every message from this object.
     */
    private const val TAG = "CacheWarmupManager"
    
    /**
     * 开始缓存预热（仅在隐私政策同意后）
     */
    fun startWarmup(context: Context) {
        // A new scope is made on each call and never kept or cancelled, so calling twice runs two
        // independent warmups at the same time.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                LogManager.i(TAG, "开始缓存预热")
                
                // 检查隐私政策是否已同意
                val isPrivacyAgreed = DataStoreRepository.getInstance().isPrivacyPolicyAgreed()
                // When consent is missing the coroutine ends here, before any request is sent.
                if (!isPrivacyAgreed) {
                    LogManager.i(TAG, "用户未同意隐私政策，跳过缓存预热")
                    return@launch
                }
                
                // If getting the service throws, the outer catch logs it and none of the three
                // calls run.
                val apiService = NetworkManager.getApiService(context)
                
                // 预热初始化接口
                try {
                    LogManager.d(TAG, "预热初始化接口")
                    // The response is discarded; only a thrown exception changes what is logged.
                    apiService.getInit()
                    LogManager.d(TAG, "✅ 初始化接口预热成功")
                } catch (e: Exception) {
                    LogManager.w(TAG, "初始化接口预热失败: ${e.message}")
                }
                
                // 预热首页接口，并提取热门标签
                var firstHotTag: String? = null
                try {
                    LogManager.d(TAG, "预热首页接口")
                    val homeIndex = apiService.getHomeIndex()
                    LogManager.d(TAG, "✅ 首页接口预热成功")
                    
                    // 从首页响应中提取第一个热门标签
                    firstHotTag = extractFirstHotTag(homeIndex)
                    if (firstHotTag != null) {
                        LogManager.d(TAG, "从首页获取到第一个热门标签: $firstHotTag")
                    } else {
                        LogManager.w(TAG, "首页响应中未找到热门标签")
                    }
                } catch (e: Exception) {
                    LogManager.w(TAG, "首页接口预热失败: ${e.message}")
                }
                
                // 预热计划列表接口
                try {
                    LogManager.d(TAG, "预热计划列表接口")
                    // Falls back to a fixed category, so the plans call runs even when the home
                    // step failed.
                    val defaultCategory = firstHotTag ?: "热门" // 如果没有获取到热门标签，使用默认值
                    val plans = apiService.getPlans(defaultCategory)
                    LogManager.d(TAG, "✅ 计划列表接口预热成功: ${plans.code}, 使用标签: $defaultCategory")
                } catch (e: Exception) {
                    LogManager.w(TAG, "计划列表接口预热失败: ${e.message}")
                }
                
                LogManager.i(TAG, "缓存预热完成")
                
            } catch (e: Exception) {
                LogManager.e(TAG, "缓存预热异常", e)
            }
        }
    }
    
    /**
     * 强制开始缓存预热（忽略隐私政策检查）
     */
    fun startWarmupForced(context: Context) {
        // Same three-step sequence as startWarmup, with no privacy check.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                LogManager.i(TAG, "强制开始缓存预热")
                
                val apiService = NetworkManager.getApiService(context)
                
                // 预热初始化接口
                try {
                    LogManager.d(TAG, "预热初始化接口")
                    apiService.getInit()
                    LogManager.d(TAG, "✅ 初始化接口预热成功")
                } catch (e: Exception) {
                    LogManager.w(TAG, "初始化接口预热失败: ${e.message}")
                }
                
                // 预热首页接口，并提取热门标签
                var firstHotTag: String? = null
                try {
                    LogManager.d(TAG, "预热首页接口")
                    val homeIndex = apiService.getHomeIndex()
                    LogManager.d(TAG, "✅ 首页接口预热成功")
                    
                    // 从首页响应中提取第一个热门标签
                    firstHotTag = extractFirstHotTag(homeIndex)
                    if (firstHotTag != null) {
                        LogManager.d(TAG, "从首页获取到第一个热门标签: $firstHotTag")
                    } else {
                        LogManager.w(TAG, "首页响应中未找到热门标签")
                    }
                } catch (e: Exception) {
                    LogManager.w(TAG, "首页接口预热失败: ${e.message}")
                }
                
                // 预热计划列表接口
                try {
                    LogManager.d(TAG, "预热计划列表接口")
                    val defaultCategory = firstHotTag ?: "热门" // 如果没有获取到热门标签，使用默认值
                    val plans = apiService.getPlans(defaultCategory)
                    LogManager.d(TAG, "✅ 计划列表接口预热成功: ${plans.code}, 使用标签: $defaultCategory")
                } catch (e: Exception) {
                    LogManager.w(TAG, "计划列表接口预热失败: ${e.message}")
                }
                
                LogManager.i(TAG, "强制缓存预热完成")
                
            } catch (e: Exception) {
                LogManager.e(TAG, "强制缓存预热异常", e)
            }
        }
    }
    
    /**
     * 检查缓存状态
     */
    fun checkCacheStatus(context: Context) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                LogManager.i(TAG, "检查缓存状态")
                
                // Each path is appended directly to baseUrl, so baseUrl must end with a slash for
                // these to form valid URLs. The plans URL carries no category, unlike the warmup
                // call.
                val urls = listOf(
                    "${NetworkConfig.baseUrl}api/v1/front/init",
                    "${NetworkConfig.baseUrl}api/v1/front/index",
                    "${NetworkConfig.baseUrl}api/v1/front/plans"
                )
                
                urls.forEach { url ->
                    val cacheInfo = CacheDebugUtils.checkCacheForUrl(context, url)
                    // Only hasCache is read from the result; any other detail is ignored.
                    LogManager.d(TAG, "缓存状态 ${url}: ${if (cacheInfo.hasCache) "有缓存" else "无缓存"}")
                }
                
            } catch (e: Exception) {
                LogManager.e(TAG, "检查缓存状态异常", e)
            }
        }
    }
    
    /**
     * 从首页响应中提取第一个热门标签
     * @param homeResponse 首页响应对象
     * @return 第一个热门标签，如果未找到则返回null
     */
    private fun extractFirstHotTag(homeResponse: Any?): String? {
        // Any exception, such as data not being an object or hot_tags not being an array, is
        // logged and turned into null.
        return try {
            // 通过JSON序列化来提取热门标签
            val gson = Gson()
            // Serializing and re-parsing turns a response of any type into a generic JSON tree. A
            // null response parses to null, which fails the non-null JsonObject assignment and
            // ends in the catch.
            val jsonStr = gson.toJson(homeResponse)
            val jsonObj: JsonObject = gson.fromJson(jsonStr, JsonObject::class.java)
            
            // 查找 data.hot_tags 字段
            val data = jsonObj.getAsJsonObject("data")
            val hotTags = data?.getAsJsonArray("hot_tags")
            
            // Only the first element is examined. For example, ["roads", "lakes"] gives "roads",
            // and an empty array gives null.
            if (hotTags != null && hotTags.size() > 0) {
                val firstTag = hotTags.get(0)
                if (firstTag.isJsonPrimitive) {
                    firstTag.asString
                } else if (firstTag.isJsonObject) {
                    // 如果是对象，尝试获取 name 或 title 字段
                    val tagObj = firstTag.asJsonObject
                    // "name" takes priority over "title". For example, {"title":"B"} gives "B",
                    // and an object with neither gives null without trying later tags.
                    tagObj.get("name")?.asString ?: tagObj.get("title")?.asString
                } else {
                    // A first element that is JSON null or an array yields null.
                    null
                }
            } else {
                null
            }
        } catch (e: Exception) {
            LogManager.w(TAG, "提取热门标签失败: ${e.message}")
            // Returning null lets the caller use its default category.
            null
        }
    }
}
