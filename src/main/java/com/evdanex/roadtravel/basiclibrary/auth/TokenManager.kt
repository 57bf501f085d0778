/*
 * Keeps login tokens in DataStore and mirrors them in two in-memory maps, so non-suspending
 * callers can read them without waiting. initialize must succeed first, because every public
 * method except initialize and isInitialized calls checkInitialized. Reads use the maps while the
 * last cache update is under five minutes old; otherwise they reload from DataStore, either
 * blocking in refreshCache or in the background with asyncRefreshCache. Writes persist first, then
 * increment cacheVersion under cacheLock and rewrite the maps, so a reload that started before a
 * write discards its older snapshot.
 */
package com.evdanex.roadtravel.basiclibrary.auth

import android.content.Context
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreManager
import com.evdanex.roadtravel.basiclibrary.datastore.model.CommonPreferenceKeys
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

/**
 * Token管理器
 *
 * 提供登录Token的核心管理功能，包括：
 * - 初始化和生命周期管理
 * - Token的获取（同步/异步）
 * - Token的持久化存储
 * - Token的过期检测
 *
 * 使用前必须调用[initialize]方法进行初始化。
 */
object TokenManager {

    private const val TAG = "TokenManager"

    // 内存缓存（使用线程安全的ConcurrentHashMap）
    private val tokenCache = ConcurrentHashMap<String, String>()
    /**
     * Holds epoch-millisecond timestamps for expiry and login; a missing expiry reads as 0L, which
     * isTokenExpired treats as already expired.
     */
    private val tokenTimeCache = ConcurrentHashMap<String, Long>()

    // 初始化标记
    private var isInitialized = false

    // 缓存最后更新时间
    private var lastCacheUpdateTime = 0L

    // 缓存写入版本号，保存或清除Token时递增
    private val cacheLock = Any()
    @Volatile
    private var cacheVersion = 0L

    // 缓存有效期（毫秒）
    private const val CACHE_VALIDITY_DURATION: Long = 5 * 60 * 1000 // 5分钟

    // 常量
    private const val KEY_ACCESS_TOKEN = "access_token"
    /**
     * These names key only the in-memory maps; the persisted values live under the
     * CommonPreferenceKeys entries.
     */
    private const val KEY_REFRESH_TOKEN = "refresh_token"
    private const val KEY_EXPIRES_TIME = "expires_time"
    private const val KEY_LOGIN_TIME = "login_time"

    /**
     * 初始化TokenManager
     *
     * 确保DataStore已初始化
     * @param context 应用上下文
     */
    fun initialize(context: Context) {
        // If DataStoreManager.init throws, the flag stays false and the exception propagates, so a
        // later call tries again.
        if (!isInitialized) {
            try {
                // 使用BasicLibrary中的DataStoreManager进行初始化
                DataStoreManager.init(context)
                // The first load runs in the background, so a getter called right away usually
                // finds the maps empty and loads synchronously instead.
                isInitialized = true
                LogManager.d(TAG, "TokenManager核心初始化成功")

                // 异步加载Token到内存缓存
                asyncRefreshCache()
            } catch (e: Exception) {
                LogManager.e(TAG, *arrayOf<Any>("TokenManager初始化失败", e))
                throw e
            }
        }
    }

    /**
     * 检查TokenManager是否已初始化
     */
    fun isInitialized(): Boolean {
        return isInitialized
    }

    /**
     * 获取访问Token
     *
     * 这是一个同步方法，适用于非挂起上下文
     * 优先从内存缓存获取；缓存过期时，若缓存为空则同步从DataStore加载，否则触发异步刷新并返回当前缓存值
     *
     * @return 访问Token，如果未设置则返回空字符串
     */
    fun getAccessToken(): String {
        checkInitialized()
        return try {
            // Right after initialize, lastCacheUpdateTime is 0, so now minus 0 far exceeds five
            // minutes and the cache counts as stale. With the maps still empty, the call blocks on
            // refreshCache rather than returning "". When the cache is stale but filled, the old
            // value is returned now and the background reload replaces it later.
            if (isCacheValid()) {
                tokenCache[KEY_ACCESS_TOKEN] ?: ""
            } else {
                // 缓存为空时同步加载，否则异步刷新
                if (tokenCache.isEmpty()) {
                    LogManager.d(TAG, "缓存为空，执行同步加载")
                    refreshCache()
                } else {
                    LogManager.d(TAG, "缓存失效，触发异步刷新")
                    asyncRefreshCache()
                }
                // If the blocking load failed or was discarded because of a newer write, the key
                // may still be absent and "" is returned.
                tokenCache[KEY_ACCESS_TOKEN] ?: ""
            }
        } catch (e: Exception) {
            LogManager.e(TAG, *arrayOf<Any>("获取访问Token失败", e))
            ""
        }
    }

    /**
     * 获取刷新Token
     *
     * 同步操作，适用于非挂起上下文
     *
     * @return 刷新Token，如果未设置则返回空字符串
     */
    fun getRefreshToken(): String {
        checkInitialized()
        return try {
            // Same stale-cache handling as getAccessToken, applied to the refresh token key.
            if (isCacheValid()) {
                tokenCache[KEY_REFRESH_TOKEN] ?: ""
            } else {
                // 缓存为空时同步加载，否则异步刷新
                if (tokenCache.isEmpty()) {
                    LogManager.d(TAG, "缓存为空，执行同步加载")
                    refreshCache()
                } else {
                    LogManager.d(TAG, "缓存失效，触发异步刷新")
                    asyncRefreshCache()
                }
                tokenCache[KEY_REFRESH_TOKEN] ?: ""
            }
        } catch (e: Exception) {
            LogManager.e(TAG, *arrayOf<Any>("获取刷新Token失败", e))
            ""
        }
    }

    /**
     * 检查Token是否过期
     *
     * 同步操作，适用于非挂起上下文
     *
     * @return true表示已过期，false表示未过期
     */
    fun isTokenExpired(): Boolean {
        checkInitialized()
        return try {
            // Unlike the token getters, any stale cache triggers a blocking reload, even when the
            // maps are filled, so expiry is judged on the persisted value. A failed reload is
            // swallowed and the old or missing value is used.
            val expiresTime = if (isCacheValid()) {
                tokenTimeCache[KEY_EXPIRES_TIME] ?: 0L
            } else {
                // 同步加载到内存缓存
                refreshCache()
                tokenTimeCache[KEY_EXPIRES_TIME] ?: 0L
            }
            // Example: with expiresTime 1,000,000 the token is already expired at exactly
            // 1,000,000 ms; a missing expiry of 0 is always expired.
            System.currentTimeMillis() >= expiresTime
        } catch (e: Exception) {
            LogManager.e(TAG, *arrayOf<Any>("检查Token过期状态失败", e))
            // 如果获取失败，为了安全起见，返回true（已过期）
            true
        }
    }

    /**
     * 保存Token
     *
     * 写入本地存储并更新内存缓存
     *
     * @param accessToken 访问Token
     * @param refreshToken 刷新Token
     * @param expiresIn 过期时间（秒）
     */
    suspend fun saveTokens(
        accessToken: String,
        refreshToken: String?,
        expiresIn: Int
    ) {
        checkInitialized()
        val currentTime = System.currentTimeMillis()
        // Multiplying by 1000L makes the arithmetic Long, so a large expiresIn does not overflow
        // Int. For example, 7200 seconds adds 7,200,000 ms to now.
        val expiresTime = currentTime + expiresIn * 1000L

        // Storage is written first. If the batch throws, the maps are left untouched and the
        // exception reaches the caller.
        try {
            // 保存到dataStore核心
            DataStoreManager.batchOperation {
                it.set(CommonPreferenceKeys.WECHAT_ACCESS_TOKEN.key, accessToken)
                // A null refresh token is stored as "", replacing any earlier one; updateTokens
                // keeps the old one instead.
                it.set(CommonPreferenceKeys.WECHAT_REFRESH_TOKEN.key, refreshToken ?: "")
                it.set(CommonPreferenceKeys.WECHAT_TOKEN_EXPIRES_TIME.key, expiresTime)
                it.set(CommonPreferenceKeys.WECHAT_LOGIN_TIME.key, currentTime)
            }
        } catch (e: Exception) {
            LogManager.e(TAG, *arrayOf<Any>("保存Token失败", e))
            throw e
        }

        try {
            // 更新内存缓存
            synchronized(cacheLock) {
                // Incrementing inside the lock, before the maps change, invalidates any reload
                // that captured the previous version.
                cacheVersion++
                updateCache(
                    accessToken = accessToken,
                    refreshToken = refreshToken ?: "",
                    expiresTime = expiresTime,
                    loginTime = currentTime
                )
            }
            LogManager.d(TAG, "Token保存成功")
        } catch (e: Exception) {
            LogManager.e(TAG, *arrayOf<Any>("保存Token失败", e))
            throw e
        }
    }

    /**
     * 更新Token
     *
     * 用于刷新Token后的更新
     *
     * @param accessToken 新的访问Token
     * @param refreshToken 新的刷新Token
     * @param expiresIn 过期时间（秒）
     */
    suspend fun updateTokens(
        accessToken: String,
        refreshToken: String?,
        expiresIn: Int
    ) {
        checkInitialized()
        val currentTime = System.currentTimeMillis()
        val expiresTime = currentTime + expiresIn * 1000L

        try {
            DataStoreManager.batchOperation {
                it.set(CommonPreferenceKeys.WECHAT_ACCESS_TOKEN.key, accessToken)
                // When refreshToken is null, the stored refresh token and the stored login time
                // are left as they were.
                if (refreshToken != null) {
                    it.set(CommonPreferenceKeys.WECHAT_REFRESH_TOKEN.key, refreshToken)
                }
                it.set(CommonPreferenceKeys.WECHAT_TOKEN_EXPIRES_TIME.key, expiresTime)
            }
        } catch (e: Exception) {
            LogManager.e(TAG, *arrayOf<Any>("更新Token失败", e))
            throw e
        }

        try {
            // 更新内存缓存
            val currentRefreshToken = refreshToken ?: getRefreshToken()
            synchronized(cacheLock) {
                cacheVersion++
                updateCache(
                    accessToken = accessToken,
                    refreshToken = currentRefreshToken,
                    expiresTime = expiresTime,
                    loginTime = currentTime
                )
            }
            LogManager.d(TAG, "Token更新成功")
        } catch (e: Exception) {
            LogManager.e(TAG, *arrayOf<Any>("更新Token失败", e))
            throw e
        }
    }

    /**
     * 清除所有Token
     *
     * 用于登出或Token失效时的清理
     */
    suspend fun clearTokens() {
        checkInitialized()
        try {
            // All four persisted entries are removed in one batch before the maps are cleared.
            DataStoreManager.batchOperation {
                it.remove(CommonPreferenceKeys.WECHAT_ACCESS_TOKEN.key)
                it.remove(CommonPreferenceKeys.WECHAT_REFRESH_TOKEN.key)
                it.remove(CommonPreferenceKeys.WECHAT_TOKEN_EXPIRES_TIME.key)
                it.remove(CommonPreferenceKeys.WECHAT_LOGIN_TIME.key)
            }
        } catch (e: Exception) {
            LogManager.e(TAG, "清除Token失败", e)
            throw e
        }
        try {
            // 清空内存缓存
            clearCache()
            LogManager.d(TAG, "Token清除成功")
        } catch (e: Exception) {
            LogManager.e(TAG, "清除Token失败", e)
            throw e
        }
    }

    /**
     * 获取Token信息摘要
     *
     * 用于调试和日志记录
     *
     * @return Token摘要信息
     */
    fun getTokenSummary(): String {
        checkInitialized()
        return try {
            // Each of these calls may trigger its own reload. Only the first ten characters of the
            // access token are included, and the refresh token is reported only as set or not set.
            val accessToken = getAccessToken()
            val refreshToken = getRefreshToken()
            val isExpired = isTokenExpired()

            buildString {
                append("AccessToken: ")
                if (accessToken.isNotEmpty()) {
                    append("已设置")
                    append("(")
                    append(accessToken.take(10))
                    append("...)")
                } else {
                    append("未设置")
                }
                append(", RefreshToken: ")
                if (refreshToken.isNotEmpty()) {
                    append("已设置")
                } else {
                    append("未设置")
                }
                append(", 过期状态: ")
                append(if (isExpired) "已过期" else "有效")
            }
        } catch (e: Exception) {
            "获取Token信息失败: ${e.message}"
        }
    }

    /**
     * 检查是否已初始化，未初始化则抛出异常
     */
    private fun checkInitialized() {
        if (!isInitialized) {
            throw IllegalStateException("TokenManager未初始化，请先调用initialize()方法")
        }
    }

    /**
     * 异步刷新内存缓存
     *
     * 在后台线程中从DataStore加载Token到内存缓存
     */
    private fun asyncRefreshCache() {
        // Each call launches in a new scope on the IO dispatcher and keeps no Job, so the caller
        // neither waits for it nor can cancel it. Failures are only logged.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The version is captured before the storage reads. If a write lands meanwhile,
                // the check under cacheLock keeps the newer map contents.
                val version = cacheVersion
                val accessToken = DataStoreManager.getValue(CommonPreferenceKeys.WECHAT_ACCESS_TOKEN)
                val refreshToken = DataStoreManager.getValue(CommonPreferenceKeys.WECHAT_REFRESH_TOKEN)
                val expiresTime = DataStoreManager.getValue(CommonPreferenceKeys.WECHAT_TOKEN_EXPIRES_TIME)
                val loginTime = DataStoreManager.getValue(CommonPreferenceKeys.WECHAT_LOGIN_TIME)

                synchronized(cacheLock) {
                    if (version == cacheVersion) {
                        updateCache(accessToken, refreshToken, expiresTime, loginTime)
                    }
                }
                LogManager.d(TAG, "异步缓存刷新完成")
            } catch (e: Exception) {
                LogManager.e(TAG, "异步刷新缓存失败", e)
            }
        }
    }

    /**
     * 同步刷新内存缓存
     *
     * 使用runBlocking同步从DataStore加载Token到内存缓存，
     * 适用于需要立即获取数据的场景
     */
    private fun refreshCache() {
        try {
            // 使用runBlocking在同步方法中执行异步操作
            kotlinx.coroutines.runBlocking {
                val version = cacheVersion
                val accessToken = DataStoreManager.getValue(CommonPreferenceKeys.WECHAT_ACCESS_TOKEN)
                val refreshToken = DataStoreManager.getValue(CommonPreferenceKeys.WECHAT_REFRESH_TOKEN)
                val expiresTime = DataStoreManager.getValue(CommonPreferenceKeys.WECHAT_TOKEN_EXPIRES_TIME)
                val loginTime = DataStoreManager.getValue(CommonPreferenceKeys.WECHAT_LOGIN_TIME)

                synchronized(cacheLock) {
                    if (version == cacheVersion) {
                        updateCache(accessToken, refreshToken, expiresTime, loginTime)
                    }
                }
            }
        } catch (e: Exception) {
            // Errors are logged and swallowed, so callers fall back to whatever the maps already
            // hold.
            LogManager.e(TAG, *arrayOf<Any>("刷新缓存失败", e))
        }
    }

    /**
     * 更新内存缓存
     *
     * @param accessToken 访问Token
     * @param refreshToken 刷新Token
     * @param expiresTime 过期时间戳
     * @param loginTime 登录时间戳
     */
    fun updateCache(
        accessToken: String,
        refreshToken: String,
        expiresTime: Long,
        loginTime: Long
    ) {
        // This takes no lock and leaves cacheVersion alone; the callers in this object wrap it in
        // synchronized(cacheLock).
        tokenCache[KEY_ACCESS_TOKEN] = accessToken
        tokenCache[KEY_REFRESH_TOKEN] = refreshToken
        tokenTimeCache[KEY_EXPIRES_TIME] = expiresTime
        tokenTimeCache[KEY_LOGIN_TIME] = loginTime
        // This timestamp starts the five-minute validity window used by isCacheValid.
        lastCacheUpdateTime = System.currentTimeMillis()
    }

    /**
     * 清空内存缓存
     */
    private fun clearCache() {
        synchronized(cacheLock) {
            cacheVersion++
            tokenCache.clear()
            tokenTimeCache.clear()
            lastCacheUpdateTime = 0L
        }
    }

    /**
     * 检查缓存是否有效
     *
     * @return true表示缓存有效，false表示缓存已过期
     */
    private fun isCacheValid(): Boolean {
        // Example: after an update at 1,000,000 ms the cache is valid through 1,299,999, since the
        // difference 299,999 is below 300,000, and stale from 1,300,000.
        return System.currentTimeMillis() - lastCacheUpdateTime < CACHE_VALIDITY_DURATION
    }

}
