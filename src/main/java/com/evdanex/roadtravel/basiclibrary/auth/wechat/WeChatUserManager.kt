/*
 * Wraps the shared DataStoreRepository to expose WeChat user data and token state as one lazily
 * created, process-wide instance. Each suspend reader makes one or more repository calls inside
 * try/catch, and on any exception logs the error and returns a fixed fallback: empty string, null,
 * false, true, 0L or "未知" depending on the method. Login state needs both a non-empty OpenID and
 * the repository's login flag. Token reads combine the stored token with the repository's expiry
 * check. Logout clears repository data first, then TokenManager tokens, and only a repository
 * failure makes it report failure.
 */
package com.evdanex.roadtravel.basiclibrary.auth.wechat

import com.evdanex.roadtravel.basiclibrary.auth.TokenManager
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository
import com.evdanex.roadtravel.basiclibrary.datastore.core.WeChatUserInfoData
import com.evdanex.roadtravel.basiclibrary.datastore.model.CommonPreferenceKeys
import com.evdanex.roadtravel.basiclibrary.logger.LogManager

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * 微信用户管理器
 * 
 * 负责微信用户信息的管理、状态检查和令牌处理
 * 基于 Jetpack DataStore 实现用户信息的存储
 * 
 * 功能特性：
 * - 微信登录状态管理
 * - 用户信息获取
 * - 访问令牌有效性检查
 * - 令牌刷新时机检查
 * - 用户登出与清理
 */
class WeChatUserManager private constructor() {
    
    companion object {
        // 单例模式实现
        @Volatile
        private var cachedInstance: WeChatUserManager? = null
        
        /**
         * 获取单例实例
         */
        fun getInstance(): WeChatUserManager {
            // Double-checked locking: the volatile read lets later calls skip the lock, and the
            // second check inside synchronized stops two racing threads from each building and
            // publishing their own instance.
            return cachedInstance ?: synchronized(this) {
                cachedInstance ?: WeChatUserManager().also { cachedInstance = it }
            }
        }
        
        private const val TAG = "WeChatUserManager"
    }
    
    // DataStore 仓库实例
    private val dataStoreRepository: DataStoreRepository by lazy {
        // The repository singleton is looked up on the first member call that needs it, not when
        // this manager is constructed.
        DataStoreRepository.getInstance()
    }
    
    /**
     * 检查是否已登录微信
     * 基于 DataStore 中保存的微信用户信息判断
     * 
     * @return 是否已登录微信
     */
    suspend fun isWeChatLoggedIn(): Boolean {
        return try {
            val openId = dataStoreRepository.getWeChatOpenId()
            val isLoggedIn = dataStoreRepository.isLoggedIn()
            
            // Both conditions must hold, so a stored OpenID with the flag false, or the flag true
            // with a null or empty OpenID, counts as logged out.
            openId?.isNotEmpty() == true && isLoggedIn
        } catch (e: Exception) {
            LogManager.e(TAG, "检查微信登录状态失败", e)
            false
        }
    }
    
    /**
     * 获取当前微信用户信息
     * 
     * @return 微信用户信息数据类，未登录时返回 null
     */
    suspend fun getCurrentWeChatUser(): WeChatUserInfoData? {
        return try {
            dataStoreRepository.getWeChatUserInfo()
        } catch (e: Exception) {
            LogManager.e(TAG, "获取当前微信用户信息失败", e)
            null
        }
    }
    
    /**
     * 获取当前微信用户信息 Flow
     * 用于响应式数据流，当微信用户信息发生变化时自动更新
     * 
     * @return 微信用户信息的 Flow，未登录时发射 null
     */
    fun getCurrentWeChatUserFlow(): Flow<WeChatUserInfoData?> {
        // For each value the OpenID key flow emits, the full user info is read again through a
        // suspend call inside map. Unlike the other readers, exceptions here are not caught and
        // reach the collector.
        return dataStoreRepository.getValueFlow(CommonPreferenceKeys.WECHAT_OPEN_ID).map { openId ->
            if (openId?.isNotEmpty() == true) {
                dataStoreRepository.getWeChatUserInfo()
            } else {
                null
            }
        }
    }
    
    /**
     * 获取微信昵称
     */
    suspend fun getWeChatNickname(): String {
        return try {
            dataStoreRepository.getWeChatNickname()
        } catch (e: Exception) {
            LogManager.e(TAG, "获取微信昵称失败", e)
            ""
        }
    }
    
    /**
     * 获取微信头像URL
     */
    suspend fun getWeChatAvatar(): String {
        return try {
            dataStoreRepository.getWeChatAvatar()
        } catch (e: Exception) {
            LogManager.e(TAG, "获取微信头像失败", e)
            ""
        }
    }
    
    /**
     * 获取微信OpenID
     */
    suspend fun getWeChatOpenId(): String {
        return try {
            dataStoreRepository.getWeChatOpenId()
        } catch (e: Exception) {
            LogManager.e(TAG, "获取微信OpenID失败", e)
            ""
        }
    }
    
    /**
     * 获取微信UnionID
     */
    suspend fun getWeChatUnionId(): String {
        return try {
            dataStoreRepository.getWeChatUnionId()
        } catch (e: Exception) {
            LogManager.e(TAG, "获取微信UnionID失败", e)
            ""
        }
    }
    
    /**
     * 检查微信访问令牌是否过期
     */
    suspend fun isWeChatTokenExpired(): Boolean {
        return try {
            dataStoreRepository.isWeChatTokenExpired()
        } catch (e: Exception) {
            LogManager.e(TAG, "检查微信令牌过期状态失败", e)
            // A failed check is reported as expired, so callers treat the token as unusable rather
            // than trusting it.
            true
        }
    }
    
    /**
     * 获取微信访问令牌
     * 自动检查令牌是否过期
     */
    suspend fun getWeChatAccessToken(): String {
        return try {
            val token = dataStoreRepository.getWeChatAccessToken()
            // An expired token comes back as an empty string, the same value returned on failure,
            // so callers cannot tell expired, missing and failed apart from the result alone.
            val isExpired = dataStoreRepository.isWeChatTokenExpired()
            
            if (isExpired) {
                LogManager.w(TAG, "微信访问令牌已过期")
                ""
            } else {
                token
            }
        } catch (e: Exception) {
            LogManager.e(TAG, "获取微信访问令牌失败", e)
            ""
        }
    }
    
    /**
     * 更新微信访问令牌
     */
    suspend fun updateWeChatAccessToken(
        accessToken: String, 
        refreshToken: String?, 
        expiresIn: Int
    ): Boolean {
        return try {
            // A null refresh token is stored as an empty string, and expiresIn is passed through
            // unchanged to the repository.
            dataStoreRepository.updateWeChatAccessToken(accessToken, refreshToken ?: "", expiresIn)
            LogManager.d(TAG, "微信访问令牌更新成功")
            true
        } catch (e: Exception) {
            // The spread operator hands the message and the exception to LogManager.e as separate
            // vararg elements.
            LogManager.e(TAG, *arrayOf("更新微信访问令牌失败", e))
            false
        }
    }
    
    /**
     * 微信用户登出
     * 清理微信用户信息和令牌缓存
     * 
     * @return 登出是否成功
     */
    suspend fun weChatLogout(): Boolean {
        return try {
            LogManager.d(TAG, "开始执行微信用户登出")
            
            // 1. 清理 DataStore 中的微信用户信息
            dataStoreRepository.clearWeChatUserInfo()
            LogManager.d(TAG, "DataStore 微信用户信息已清除")
            // 2. 清理 TokenManager 缓存（如果已初始化）
            try {
                // Inner try: a TokenManager failure is only logged as a warning, and logout still
                // returns true because the repository data is already gone.
                if (TokenManager.isInitialized()) {
                    TokenManager.clearTokens()
                    LogManager.d(TAG, "TokenManager 缓存已清除")
                }
            } catch (e: Exception) {
                LogManager.w(TAG, "清除 TokenManager 缓存时发生异常，但不影响登出流程", e)
            }
            // 3. 记录登出日志
            LogManager.d(TAG, "Token 已清除，WebSocket 连接将在下次使用时自动失效")

            LogManager.d(TAG, "微信用户登出成功")
            true
        } catch (e: Exception) {
            LogManager.e(TAG, *arrayOf("微信用户登出失败", e))
            false
        }
    }
    
    /**
     * 获取微信用户地理位置信息
     * 
     * @return Triple<国家, 省份, 城市>
     */
    suspend fun getWeChatLocationInfo(): Triple<String, String, String> {
        return try {
            val country = dataStoreRepository.getWeChatCountry()
            val province = dataStoreRepository.getWeChatProvince()
            val city = dataStoreRepository.getWeChatCity()
            Triple(country, province, city)
        } catch (e: Exception) {
            LogManager.e(TAG, "获取微信地理位置信息失败", e)
            // One failing read blanks all three fields, even ones already read successfully.
            Triple("", "", "")
        }
    }
    
    /**
     * 获取用户显示名称
     * 优先返回昵称，昵称为空时根据 OpenID 前 8 位生成名称，OpenID 过短时返回默认名称
     * 
     * @return 用户显示名称
     */
    suspend fun getUserDisplayName(): String {
        return try {
            val nickname = dataStoreRepository.getWeChatNickname()
            // Example: nickname "" and OpenID "abcdefghij" give "用户abcdefgh". An OpenID of "abc"
            // is under 8 characters, so the result is "微信用户", the same text returned on failure.
            if (nickname.isNotEmpty()) {
                nickname
            } else {
                val openId = dataStoreRepository.getWeChatOpenId()
                if (openId.length >= 8) {
                    "用户${openId.substring(0, 8)}"
                } else {
                    "微信用户"
                }
            }
        } catch (e: Exception) {
            LogManager.e(TAG, "获取用户显示名称失败", e)
            "微信用户"
        }
    }
    
    /**
     * 检查是否需要刷新令牌
     * 在令牌即将过期前30分钟返回 true
     * 
     * @return 是否需要刷新令牌
     */
    suspend fun shouldRefreshWeChatToken(): Boolean {
        return try {
            val expiresTime = dataStoreRepository.getWeChatTokenExpiresTime()
            val currentTime = System.currentTimeMillis()
            val refreshThreshold = 30 * 60 * 1000L // 30分钟
            
            // Example: expiry 20 minutes ahead gives 1,200,000 ≤ 1,800,000, so true. An expiry
            // already past gives a negative difference, so also true. Expiry 31 minutes ahead
            // gives false. A failed read returns true, which asks for a refresh.
            expiresTime - currentTime <= refreshThreshold
        } catch (e: Exception) {
            LogManager.e(TAG, "检查是否需要刷新令牌失败", e)
            true
        }
    }
    
    /**
     * 获取微信用户登录时间
     * 
     * @return 登录时间戳，获取失败时返回 0
     */
    suspend fun getWeChatLoginTime(): Long {
        return try {
            dataStoreRepository.getWeChatLoginTime()
        } catch (e: Exception) {
            LogManager.e(TAG, "获取微信登录时间失败", e)
            0L
        }
    }
    
    /**
     * 获取微信用户性别显示文本
     * 
     * @return 性别显示文本
     */
    suspend fun getWeChatSexDisplay(): String {
        return try {
            val sex = dataStoreRepository.getWeChatSex()
            // Only the exact strings "男" and "女" pass through; any other stored value, including
            // empty, maps to "未知".
            when (sex) {
                "男" -> "男"
                "女" -> "女"
                else -> "未知"
            }
        } catch (e: Exception) {
            LogManager.e(TAG, "获取微信性别显示失败", e)
            "未知"
        }
    }
}
