/*
 * Wraps DataStoreManager in one shared facade that gives each stored preference a named, typed
 * getter, setter or Flow reader. The preferences cover login identity, app settings, theme,
 * location, favourite cities, server init data, a conversation id and WeChat login data. Single
 * values go through one getValue or setValue call per key. Related groups are written inside one
 * DataStoreManager.batchOperation lambda that edits the mutable preferences by each key's .key.
 * Several groups share the IS_LOGGED_IN flag: setUserInfo and saveWeChatUserInfo set it true, and
 * logout and clearWeChatUserInfo set it false, so whichever of these ran last decides the login
 * state.
 */
package com.evdanex.roadtravel.basiclibrary.datastore.core

import com.evdanex.roadtravel.basiclibrary.datastore.model.CommonPreferenceKeys
import com.evdanex.roadtravel.basiclibrary.datastore.model.PreferenceKey
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.ui.activities.main.InitData
import com.evdanex.roadtravel.ui.fragments.home.models.GeoData
import kotlinx.coroutines.flow.Flow

/**
 * 统一数据仓库
 * 提供高级数据访问方法，封装常用操作
 */
class DataStoreRepository {

    /**
     * Holds the process-wide instance; the class constructor has no visibility modifier and stays
     * public, so getInstance is the shared path but not the only way to build a repository.
     */
    companion object {
        private const val TAG = "DataStoreRepository"

        /**
         * Volatile makes a write of INSTANCE by one thread visible to other threads that read it
         * outside the lock in getInstance.
         */
        @Volatile
        private var INSTANCE: DataStoreRepository? = null

        /**
         * 获取单例实例
         */
        fun getInstance(): DataStoreRepository {
            // Double-checked locking: the first read skips the lock once an instance exists, and
            // the second read inside synchronized stops two threads that both saw null from each
            // creating a repository.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: DataStoreRepository().also { INSTANCE = it }
            }
        }
    }

    // ==================== 用户信息操作 ====================

    /**
     * 设置用户基本信息
     */
    suspend fun setUserInfo(userId: String, userName: String, phoneNum: String, password: String = "") {
        // The user fields, the password removal and IS_LOGGED_IN = true are handed to
        // DataStoreManager in one batch call; any exception is logged and rethrown, so the caller
        // still learns the login was not persisted.
        try {
            DataStoreManager.batchOperation { preferences ->
                preferences[CommonPreferenceKeys.USER_ID.key] = userId
                preferences[CommonPreferenceKeys.USER_NAME.key] = userName
                preferences[CommonPreferenceKeys.USER_PHONE_NUM.key] = phoneNum
                // 密码不保存到本地（明文会随备份或存储泄露），已存的旧密码一并清除
                preferences.remove(CommonPreferenceKeys.USER_PASSWORD.key)
                preferences[CommonPreferenceKeys.IS_LOGGED_IN.key] = true
            }
            // This local shadows the userName parameter, so the logged name is the value read back
            // from storage after the batch, not the argument.
            val userName = getUserName()
            LogManager.d("$TAG 用户信息设置成功: ${userName}, ${phoneNum}, ${userId}")
        } catch (e: Exception) {
            // The spread passes e as a single element of LogManager.e's trailing vararg arguments.
            LogManager.e("$TAG 设置用户信息失败", *arrayOf(e))
            throw e
        }
    }

    /**
     * 获取用户ID
     */
    suspend fun getUserId(): String {
        return DataStoreManager.getValue(CommonPreferenceKeys.USER_ID)
    }

    /**
     * 获取用户名
     */
    suspend fun getUserName(): String {
        return DataStoreManager.getValue(CommonPreferenceKeys.USER_NAME)
    }

    /**
     * 获取用户邮箱
     */
    suspend fun getUserEmail(): String {
        return DataStoreManager.getValue(CommonPreferenceKeys.USER_EMAIL)
    }

    /**
     * 获取用户密码（setUserInfo 不保存密码，所以总是空串）
     */
    suspend fun getUserPassword(): String {
        // logout also writes an empty string to this key, so nothing in this class ever stores a
        // non-empty value here.
        return DataStoreManager.getValue(CommonPreferenceKeys.USER_PASSWORD)
    }

    /**
     * 获取用户手机号
     */
    suspend fun getUserPhoneNum(): String {
        return DataStoreManager.getValue(CommonPreferenceKeys.USER_PHONE_NUM)
    }

    /**
     * 获取密码登录用户名
     */
    suspend fun getPasswordLoginUsername(): String {
        return DataStoreManager.getValue(CommonPreferenceKeys.PASSWORD_LOGIN_USERNAME)
    }

    /**
     * 设置密码登录用户名
     */
    suspend fun setPasswordLoginUsername(username: String) {
        DataStoreManager.setValue(CommonPreferenceKeys.PASSWORD_LOGIN_USERNAME, username)
        LogManager.d("$TAG 密码登录用户名设置为: $username")
    }

    /**
     * 获取最后登录方式
     */
    suspend fun getLastLoginMethod(): Int {
        return DataStoreManager.getValue(CommonPreferenceKeys.LAST_LOGIN_METHOD)
    }

    /**
     * 设置最后登录方式
     */
    suspend fun setLastLoginMethod(method: Int) {
        DataStoreManager.setValue(CommonPreferenceKeys.LAST_LOGIN_METHOD, method)
    }

    // ==================== 登录状态管理 ====================

    /**
     * 检查用户是否已登录
     */
    suspend fun isLoggedIn(): Boolean {
        return DataStoreManager.getValue(CommonPreferenceKeys.IS_LOGGED_IN)
    }

    /**
     * 获取登录状态流
     */
    fun getLoginStatusFlow(): Flow<Boolean> {
        return DataStoreManager.getValueFlow(CommonPreferenceKeys.IS_LOGGED_IN)
    }

    /**
     * 用户登出（清除用户数据）
     */
    suspend fun logout() {
        try {
            // Overwrites the identity keys with empty strings and IS_LOGGED_IN with false instead
            // of removing them. WeChat keys, USER_EMAIL and the password-login username are left
            // untouched. Those are reset only by clearWeChatUserInfo (WeChat keys) or by
            // clearAllData.
            DataStoreManager.batchOperation { preferences ->
                preferences[CommonPreferenceKeys.USER_ID.key] = ""
                preferences[CommonPreferenceKeys.USER_NAME.key] = ""
                preferences[CommonPreferenceKeys.USER_PHONE_NUM.key] = ""
                preferences[CommonPreferenceKeys.USER_PASSWORD.key] = ""
                preferences[CommonPreferenceKeys.IS_LOGGED_IN.key] = false
            }
            LogManager.d("$TAG 用户登出成功")
        } catch (e: Exception) {
            LogManager.e("$TAG 用户登出失败", e)
            throw e
        }
    }

    // ==================== 应用设置 ====================

    /**
     * 设置是否首次启动
     */
    suspend fun setFirstLaunch(isFirst: Boolean) {
        DataStoreManager.setValue(CommonPreferenceKeys.IS_FIRST_LAUNCH, isFirst)
    }

    /**
     * 检查是否首次启动
     */
    suspend fun isFirstLaunch(): Boolean {
        return DataStoreManager.getValue(CommonPreferenceKeys.IS_FIRST_LAUNCH)
    }

    /**
     * 设置隐私政策同意状态
     */
    suspend fun setPrivacyPolicyAgreed(agreed: Boolean) {
        DataStoreManager.setValue(CommonPreferenceKeys.PRIVACY_POLICY_AGREED, agreed)
        LogManager.d("$TAG 隐私政策同意状态设置为: $agreed")
    }

    /**
     * 检查是否已同意隐私政策
     */
    suspend fun isPrivacyPolicyAgreed(): Boolean {
        return DataStoreManager.getValue(CommonPreferenceKeys.PRIVACY_POLICY_AGREED)
    }

    /**
     * 获取隐私政策同意状态流
     */
    fun getPrivacyPolicyAgreedFlow(): Flow<Boolean> {
        return DataStoreManager.getValueFlow(CommonPreferenceKeys.PRIVACY_POLICY_AGREED)
    }

    /**
     * 设置应用版本
     */
    suspend fun setAppVersion(version: String) {
        DataStoreManager.setValue(CommonPreferenceKeys.APP_VERSION, version)
    }

    /**
     * 获取应用版本
     */
    suspend fun getAppVersion(): String {
        return DataStoreManager.getValue(CommonPreferenceKeys.APP_VERSION)
    }

    /**
     * 更新最后更新时间
     */
    suspend fun updateLastUpdateTime() {
        // Stores wall-clock epoch milliseconds, so the value moves if the device clock is changed.
        DataStoreManager.setValue(
            CommonPreferenceKeys.LAST_UPDATE_TIME,
            System.currentTimeMillis()
        )
    }

    /**
     * 获取最后更新时间
     */
    suspend fun getLastUpdateTime(): Long {
        return DataStoreManager.getValue(CommonPreferenceKeys.LAST_UPDATE_TIME)
    }

    // ==================== 主题相关 ====================

    /**
     * 设置主题模式
     */
    suspend fun setThemeMode(mode: String) {
        // Matching is exact and case-sensitive. "dark" is stored, while "Dark" or "auto" only logs
        // a warning and leaves the previous THEME_MODE unchanged. No exception reaches the caller
        // in that case.
        val validModes = listOf("light", "dark", "system")
        if (mode in validModes) {
            DataStoreManager.setValue(CommonPreferenceKeys.THEME_MODE, mode)
            LogManager.d("$TAG 主题模式设置为: $mode")
        } else {
            LogManager.w(TAG, "无效的主题模式: $mode")
        }
    }

    /**
     * 获取主题模式
     */
    suspend fun getThemeMode(): String {
        return DataStoreManager.getValue(CommonPreferenceKeys.THEME_MODE)
    }

    /**
     * 获取主题模式流
     */
    fun getThemeModeFlow(): Flow<String> {
        return DataStoreManager.getValueFlow(CommonPreferenceKeys.THEME_MODE)
    }

    // ==================== 语言相关 ====================

    /**
     * 设置语言
     */
    suspend fun setLanguage(language: String) {
        DataStoreManager.setValue(CommonPreferenceKeys.LANGUAGE, language)
        LogManager.d("$TAG 语言设置为: $language")
    }

    /**
     * 获取语言
     */
    suspend fun getLanguage(): String {
        return DataStoreManager.getValue(CommonPreferenceKeys.LANGUAGE)
    }

    // ==================== 位置信息 ====================

    /**
     * 设置最后已知城市
     */
    suspend fun setLastKnownCity(city: String) {
        DataStoreManager.setValue(CommonPreferenceKeys.LAST_KNOWN_CITY, city)
        LogManager.d("$TAG 最后已知城市设置为: $city")
    }

    /**
     * 获取最后已知城市
     */
    suspend fun getLastKnownCity(): String {
        return DataStoreManager.getValue(CommonPreferenceKeys.LAST_KNOWN_CITY)
    }

    /**
     * 获取最后已知城市流
     */
    fun getLastKnownCityFlow(): Flow<String> {
        return DataStoreManager.getValueFlow(CommonPreferenceKeys.LAST_KNOWN_CITY)
    }

    /**
     * 设置位置权限授予状态
     */
    suspend fun setLocationPermissionGranted(granted: Boolean) {
        DataStoreManager.setValue(CommonPreferenceKeys.LOCATION_PERMISSION_GRANTED, granted)
    }

    /**
     * 检查是否已授予位置权限
     */
    suspend fun isLocationPermissionGranted(): Boolean {
        return DataStoreManager.getValue(CommonPreferenceKeys.LOCATION_PERMISSION_GRANTED)
    }

    /**
     * 设置自动定位开关
     */
    suspend fun setAutoLocationEnabled(enabled: Boolean) {
        DataStoreManager.setValue(CommonPreferenceKeys.AUTO_LOCATION_ENABLED, enabled)
    }

    /**
     * 检查自动定位是否启用
     */
    suspend fun isAutoLocationEnabled(): Boolean {
        return DataStoreManager.getValue(CommonPreferenceKeys.AUTO_LOCATION_ENABLED)
    }

    // ==================== 收藏城市 ====================

    /**
     * 添加收藏城市
     */
    suspend fun addFavoriteCity(city: String) {
        // Read-modify-write across two separate DataStoreManager calls: the stored set is copied
        // into a mutable set, changed, and written back whole. Adding a city that is already
        // present writes back an identical set, because a Set holds no duplicates.
        val currentCities = DataStoreManager.getValue(CommonPreferenceKeys.FAVORITE_CITIES)
        val updatedCities = currentCities.toMutableSet()
        updatedCities.add(city)
        DataStoreManager.setValue(CommonPreferenceKeys.FAVORITE_CITIES, updatedCities)
        LogManager.d("$TAG 添加收藏城市: $city")
    }

    /**
     * 移除收藏城市
     */
    suspend fun removeFavoriteCity(city: String) {
        // Removing a city that is not in the set is not an error; the unchanged set is written
        // back and the log line still reports the removal.
        val currentCities = DataStoreManager.getValue(CommonPreferenceKeys.FAVORITE_CITIES)
        val updatedCities = currentCities.toMutableSet()
        updatedCities.remove(city)
        DataStoreManager.setValue(CommonPreferenceKeys.FAVORITE_CITIES, updatedCities)
        LogManager.d("$TAG 移除收藏城市: $city")
    }

    /**
     * 获取收藏城市列表
     */
    suspend fun getFavoriteCities(): Set<String> {
        return DataStoreManager.getValue(CommonPreferenceKeys.FAVORITE_CITIES)
    }

    /**
     * 获取收藏城市列表流
     */
    fun getFavoriteCitiesFlow(): Flow<Set<String>> {
        return DataStoreManager.getValueFlow(CommonPreferenceKeys.FAVORITE_CITIES)
    }

    /**
     * 检查城市是否已收藏
     */
    suspend fun isCityFavorited(city: String): Boolean {
        // Loads the whole set on each call. Membership is exact string equality, so "Beijing" and
        // "beijing " count as different cities.
        return getFavoriteCities().contains(city)
    }

    // ==================== 通用操作 ====================

    /**
     * 获取任意偏好设置值
     */
    suspend fun <T : Any> getValue(key: PreferenceKey<T>): T {
        // The T : Any bound limits these generic accessors to non-null values. The value type is
        // fixed by the PreferenceKey, so a PreferenceKey<Int> cannot be written with a String.
        return DataStoreManager.getValue(key)
    }

    /**
     * 设置任意偏好设置值
     */
    suspend fun <T : Any> setValue(key: PreferenceKey<T>, value: T) {
        DataStoreManager.setValue(key, value)
    }

    /**
     * 获取任意偏好设置流
     */
    fun <T : Any> getValueFlow(key: PreferenceKey<T>): Flow<T> {
        return DataStoreManager.getValueFlow(key)
    }

    /**
     * 清除所有数据
     */
    suspend fun clearAllData() {
        // Delegates to DataStoreManager.clearAll instead of resetting a chosen list of keys the
        // way logout and clearWeChatUserInfo do.
        DataStoreManager.clearAll()
        LogManager.d("$TAG 所有数据已清除")
    }

    // ==================== 初始化数据相关方法 ====================

    /**
     * 保存初始化数据
     * 使用批量操作保存 InitData 中的数据
     *
     * @param initData 初始化数据对象
     */
    suspend fun saveInitData(initData: InitData) {
        try {
            // The mapping of InitData fields to keys is decided by the saveInitData extension on
            // the mutable preferences. This method only wraps that call in one batch, logs
            // zoneName on success and rethrows on failure.
            DataStoreManager.batchOperation { preferences ->
                preferences.saveInitData(initData)
            }
            LogManager.d("$TAG 初始化数据保存成功: ${initData.zoneName}")
        } catch (e: Exception) {
            LogManager.e("$TAG 保存初始化数据失败", *arrayOf(e))
            throw e
        }
    }

    /**
     * 获取初始化区域ID
     */
    suspend fun getInitZoneId(): Int {
        return DataStoreManager.getValue(CommonPreferenceKeys.INIT_ZONE_ID)
    }

    /**
     * 获取选中城市ID
     */
    suspend fun getSelectedZoneId(): Int {
        // Reads SELECTED_CITY_ID, so the "zone" in the method name and the "city" in the key refer
        // to the same stored value.
        return DataStoreManager.getValue(CommonPreferenceKeys.SELECTED_CITY_ID)
    }

    /**
     * 获取初始化区域名称
     */
    suspend fun getInitZoneName(): String {
        return DataStoreManager.getValue(CommonPreferenceKeys.INIT_ZONE_NAME)
    }

    /**
     * 获取初始化位置坐标
     */
    suspend fun getInitLocation(): Pair<Double, Double> {
        // Makes two independent reads and returns them as (latitude, longitude): first is lat and
        // second is lng, the reverse of x/y order.
        val lat = DataStoreManager.getValue(CommonPreferenceKeys.INIT_LAT)
        val lng = DataStoreManager.getValue(CommonPreferenceKeys.INIT_LNG)
        return lat to lng
    }

    /**
     * 获取选中城市位置坐标
     */
    suspend fun getSelectedLocation(): Pair<Double, Double> {
        // Uses the same (latitude, longitude) order as getInitLocation, but reads the
        // SELECTED_CITY_* keys.
        val lat = DataStoreManager.getValue(CommonPreferenceKeys.SELECTED_CITY_LAT)
        val lng = DataStoreManager.getValue(CommonPreferenceKeys.SELECTED_CITY_LNG)
        return lat to lng
    }

    /**
     * 获取客服微信
     */
    suspend fun getServiceWx(): String {
        return DataStoreManager.getValue(CommonPreferenceKeys.INIT_SERVICE_WX)
    }

    /**
     * 获取客服邮箱
     */
    suspend fun getServiceEmail(): String {
        return DataStoreManager.getValue(CommonPreferenceKeys.INIT_SERVICE_EMAIL)
    }

    /**
     * 获取分享任务信息
     */
    suspend fun getShareTaskInfo(): Triple<Int, String, Int> {
        // The Triple order is (id, description, value). Callers destructure by position, so
        // reordering these reads changes what they receive.
        val id = DataStoreManager.getValue(CommonPreferenceKeys.INIT_SHARE_TASK_ID)
        val desc = DataStoreManager.getValue(CommonPreferenceKeys.INIT_SHARE_TASK_DESC)
        val value = DataStoreManager.getValue(CommonPreferenceKeys.INIT_SHARE_TASK_VALUE)
        return Triple(id, desc, value)
    }

    /**
     * 获取行程消费金额
     */
    suspend fun getPlanCostAmount(): Int {
        return DataStoreManager.getValue(CommonPreferenceKeys.INIT_PLAN_COST_AMOUNT)
    }

    /**
     * 获取绑定邀请赠送金额
     */
    suspend fun getBindInviteGive(): Int {
        return DataStoreManager.getValue(CommonPreferenceKeys.INIT_BIND_INVITE_GIVE)
    }

    /**
     * 获取行程 PDF 消费金额
     */
    suspend fun getPlanPdfCostAmount(): Int {
        return DataStoreManager.getValue(CommonPreferenceKeys.INIT_PLAN_PDF_COST_AMOUNT)
    }

    /**
     * 获取套餐购买服务信息
     */
    suspend fun getPackageBuyService(): String {
        return DataStoreManager.getValue(CommonPreferenceKeys.INIT_PACKAGE_BUY_SERVICE)
    }

    /**
     * 获取广告配置
     */
    suspend fun getAdConfig(): Triple<String, String, Int> {
        // Ordered as (type, id, amount) by position, like getShareTaskInfo.
        val type = DataStoreManager.getValue(CommonPreferenceKeys.INIT_AD_TYPE)
        val id = DataStoreManager.getValue(CommonPreferenceKeys.INIT_AD_ID)
        val amount = DataStoreManager.getValue(CommonPreferenceKeys.INIT_AD_AMOUNT)
        return Triple(type, id, amount)
    }

    /**
     * 更新定位信息
     * 更新 INIT_LAT(初始化纬度), INIT_LNG(初始化经度), INIT_ZONE_NAME(初始化区域名称) 这些信息
     *
     * @param zoneName 定位区域名称
     * @param lat 定位纬度
     * @param lng 定位经度
     */
    suspend fun updateInitLocationInfo(zoneName: String, lat: Double, lng: Double) {
        try {
            // The updateInitLocationInfo extension applies the three values inside one batch.
            // Failures are logged and rethrown, as in saveInitData.
            DataStoreManager.batchOperation { preferences ->
                preferences.updateInitLocationInfo(zoneName, lat, lng)
            }
            LogManager.d("$TAG 定位信息更新成功: $zoneName ($lat, $lng)")
        } catch (e: Exception) {
            LogManager.e("$TAG 定位信息更新失败", *arrayOf(e))
            throw e
        }
    }

    /**
     * 更新地理信息
     * 更新 GEO_ADDRESS, GEO_CITY, GEO_LAT, GEO_LNG, GEO_ZONE_ID
     *
     * @param geoData 地理信息数据
     */
    suspend fun updateGeoInfo(geoData: GeoData) {
        try {
            // Follows the same pattern for GeoData through the updateGeoInfo extension. The
            // success log reads city, lat and lng from geoData, not from storage.
            DataStoreManager.batchOperation { preferences ->
                preferences.updateGeoInfo(geoData)
            }
            LogManager.d("$TAG 地理信息更新成功: ${geoData.city} (${geoData.lat}, ${geoData.lng})")
        } catch (e: Exception) {
            LogManager.e("$TAG 更新地理信息失败", *arrayOf(e))
            throw e
        }
    }

    /**
     * 获取地理地址
     */
    suspend fun getGeoAddress(): String {
        return DataStoreManager.getValue(CommonPreferenceKeys.GEO_ADDRESS)
    }

    /**
     * 获取地理城市
     */
    suspend fun getGeoCity(): String {
        return DataStoreManager.getValue(CommonPreferenceKeys.GEO_CITY)
    }

    /**
     * 获取地理区域ID
     */
    suspend fun getGeoZoneId(): Int {
        return DataStoreManager.getValue(CommonPreferenceKeys.GEO_ZONE_ID)
    }

    /**
     * Stores the id as given, with no validation; an empty string is written like any other value.
     */
    suspend fun setConversionID(conversionId: String) {
        DataStoreManager.setValue(CommonPreferenceKeys.CONVERSION_ID, conversionId)
        LogManager.d("$TAG 对话ID设置为: $conversionId")
    }

    /**
     * Writes only USER_PHONE_NUM and leaves USER_ID, USER_NAME and IS_LOGGED_IN as they are,
     * unlike setUserInfo.
     */
    suspend fun setUserPhoneNum(phoneNum: String) {
        DataStoreManager.setValue(CommonPreferenceKeys.USER_PHONE_NUM, phoneNum)
        LogManager.d("$TAG 用户手机号设置为: $phoneNum")
    }

    suspend fun getConversionID(): String {
        return DataStoreManager.getValue(CommonPreferenceKeys.CONVERSION_ID)
    }

    /**
     * Flow counterpart of getConversionID, for callers that need to follow changes instead of
     * making one read.
     */
    fun getConversionIDFlow(): Flow<String> {
        return DataStoreManager.getValueFlow(CommonPreferenceKeys.CONVERSION_ID)
    }

    // ==================== 微信用户信息相关方法 ====================

    /**
     * 保存微信用户信息
     * 保存微信登录获取的用户所有信息，包括基本信息和令牌信息
     * 使用批量操作确保所有数据原子性保存
     *
     * @param openId 微信用户唯一标识
     * @param unionId 微信用户跨应用唯一标识
     * @param nickname 微信用户昵称
     * @param avatar 微信用户头像URL
     * @param sex 微信用户性别
     * @param province 微信用户所在省份
     * @param city 微信用户所在城市
     * @param country 微信用户所在国家
     * @param accessToken 微信访问令牌
     * @param refreshToken 微信刷新令牌
     * @param expiresIn 令牌有效期（秒）
     */
    suspend fun saveWeChatUserInfo(
        openId: String,
        unionId: String,
        nickname: String,
        avatar: String,
        sex: String,
        province: String,
        city: String,
        country: String,
        accessToken: String,
        refreshToken: String,
        expiresIn: Int
    ) {
        try {
            val currentTime = System.currentTimeMillis()
            // expiresIn is in seconds. Multiplying by 1000L promotes the product to Long, so 7200
            // s gives currentTime + 7,200,000 ms. A value like 3,000,000 s does not overflow Int
            // on the way.
            val expiresTime = currentTime + (expiresIn * 1000L) // 计算令牌过期时间

            // Besides the profile and tokens, this batch sets IS_LOGGED_IN to true. It stores the
            // same currentTime as the login time, so expires time minus login time equals
            // expiresIn * 1000.
            DataStoreManager.batchOperation { preferences ->
                preferences[CommonPreferenceKeys.WECHAT_OPEN_ID.key] = openId
                preferences[CommonPreferenceKeys.WECHAT_UNION_ID.key] = unionId
                preferences[CommonPreferenceKeys.WECHAT_NICKNAME.key] = nickname
                preferences[CommonPreferenceKeys.WECHAT_AVATAR.key] = avatar
                preferences[CommonPreferenceKeys.WECHAT_SEX.key] = sex
                preferences[CommonPreferenceKeys.WECHAT_PROVINCE.key] = province
                preferences[CommonPreferenceKeys.WECHAT_CITY.key] = city
                preferences[CommonPreferenceKeys.WECHAT_COUNTRY.key] = country
                preferences[CommonPreferenceKeys.WECHAT_ACCESS_TOKEN.key] = accessToken
                preferences[CommonPreferenceKeys.WECHAT_REFRESH_TOKEN.key] = refreshToken
                preferences[CommonPreferenceKeys.WECHAT_TOKEN_EXPIRES_TIME.key] = expiresTime
                preferences[CommonPreferenceKeys.WECHAT_LOGIN_TIME.key] = currentTime
                preferences[CommonPreferenceKeys.IS_LOGGED_IN.key] = true
            }

            LogManager.d("$TAG 微信用户信息保存成功: $nickname ($openId)")
        } catch (e: Exception) {
            LogManager.e("$TAG 保存微信用户信息失败", *arrayOf(e))
            throw e
        }
    }

    /**
     * 获取微信用户OpenId
     */
    suspend fun getWeChatOpenId(): String {
        return DataStoreManager.getValue(CommonPreferenceKeys.WECHAT_OPEN_ID)
    }

    /**
     * 获取微信用户UnionId
     */
    suspend fun getWeChatUnionId(): String {
        return DataStoreManager.getValue(CommonPreferenceKeys.WECHAT_UNION_ID)
    }

    /**
     * 获取微信用户昵称
     */
    suspend fun getWeChatNickname(): String {
        return DataStoreManager.getValue(CommonPreferenceKeys.WECHAT_NICKNAME)
    }

    /**
     * 获取微信用户头像
     */
    suspend fun getWeChatAvatar(): String {
        return DataStoreManager.getValue(CommonPreferenceKeys.WECHAT_AVATAR)
    }

    /**
     * 获取微信用户性别
     */
    suspend fun getWeChatSex(): String {
        return DataStoreManager.getValue(CommonPreferenceKeys.WECHAT_SEX)
    }

    /**
     * 获取微信用户所在省份
     */
    suspend fun getWeChatProvince(): String {
        return DataStoreManager.getValue(CommonPreferenceKeys.WECHAT_PROVINCE)
    }

    /**
     * 获取微信用户所在城市
     */
    suspend fun getWeChatCity(): String {
        return DataStoreManager.getValue(CommonPreferenceKeys.WECHAT_CITY)
    }

    /**
     * 获取微信用户所在国家
     */
    suspend fun getWeChatCountry(): String {
        return DataStoreManager.getValue(CommonPreferenceKeys.WECHAT_COUNTRY)
    }

    /**
     * 获取微信访问令牌
     */
    suspend fun getWeChatAccessToken(): String {
        return DataStoreManager.getValue(CommonPreferenceKeys.WECHAT_ACCESS_TOKEN)
    }

    /**
     * 获取微信刷新令牌
     */
    suspend fun getWeChatRefreshToken(): String {
        return DataStoreManager.getValue(CommonPreferenceKeys.WECHAT_REFRESH_TOKEN)
    }

    /**
     * 获取微信令牌过期时间
     */
    suspend fun getWeChatTokenExpiresTime(): Long {
        return DataStoreManager.getValue(CommonPreferenceKeys.WECHAT_TOKEN_EXPIRES_TIME)
    }

    /**
     * 获取微信登录时间
     */
    suspend fun getWeChatLoginTime(): Long {
        return DataStoreManager.getValue(CommonPreferenceKeys.WECHAT_LOGIN_TIME)
    }

    /**
     * 检查微信令牌是否过期
     */
    suspend fun isWeChatTokenExpired(): Boolean {
        // A stored 0L, as written by clearWeChatUserInfo, counts as expired. Otherwise the token
        // counts as expired from the exact stored millisecond on: with expiresTime 1000 it is
        // already expired at now = 1000.
        val expiresTime = getWeChatTokenExpiresTime()
        return if (expiresTime == 0L) {
            true // 没有保存过期时间，认为已过期
        } else {
            System.currentTimeMillis() >= expiresTime
        }
    }

    /**
     * 获取完整的微信用户信息
     * 返回包含所有微信用户信息的数据对象，未保存 OpenId 时返回 null
     */
    suspend fun getWeChatUserInfo(): WeChatUserInfoData? {
        return try {
            // An empty OpenId means no WeChat login is stored, so null is returned before any
            // other key is read.
            val openId = getWeChatOpenId()
            if (openId.isEmpty()) return null

            // For the optional text fields, takeIf turns empty strings into null, while nickname,
            // sex and accessToken are passed through even when empty. Each field is a separate
            // read, not one snapshot.
            WeChatUserInfoData(
                openId = openId,
                unionId = getWeChatUnionId().takeIf { it.isNotEmpty() },
                nickname = getWeChatNickname(),
                avatar = getWeChatAvatar().takeIf { it.isNotEmpty() },
                sex = getWeChatSex(),
                province = getWeChatProvince().takeIf { it.isNotEmpty() },
                city = getWeChatCity().takeIf { it.isNotEmpty() },
                country = getWeChatCountry().takeIf { it.isNotEmpty() },
                accessToken = getWeChatAccessToken(),
                refreshToken = getWeChatRefreshToken().takeIf { it.isNotEmpty() },
                expiresTime = getWeChatTokenExpiresTime(),
                loginTime = getWeChatLoginTime()
            )
        } catch (e: Exception) {
            // Errors here are logged and turned into null, unlike the write methods, so callers
            // cannot tell a read failure from the case where no login is stored.
            LogManager.e("$TAG 获取微信用户信息失败", e)
            null
        }
    }

    /**
     * 清除微信用户信息
     * 使用批量操作确保原子性
     */
    suspend fun clearWeChatUserInfo() {
        try {
            // Resets each WeChat key to an empty string or 0L instead of removing it. It also sets
            // IS_LOGGED_IN to false, which ends a login made through setUserInfo too.
            DataStoreManager.batchOperation { preferences ->
                preferences[CommonPreferenceKeys.WECHAT_OPEN_ID.key] = ""
                preferences[CommonPreferenceKeys.WECHAT_UNION_ID.key] = ""
                preferences[CommonPreferenceKeys.WECHAT_NICKNAME.key] = ""
                preferences[CommonPreferenceKeys.WECHAT_AVATAR.key] = ""
                preferences[CommonPreferenceKeys.WECHAT_SEX.key] = ""
                preferences[CommonPreferenceKeys.WECHAT_PROVINCE.key] = ""
                preferences[CommonPreferenceKeys.WECHAT_CITY.key] = ""
                preferences[CommonPreferenceKeys.WECHAT_COUNTRY.key] = ""
                preferences[CommonPreferenceKeys.WECHAT_ACCESS_TOKEN.key] = ""
                preferences[CommonPreferenceKeys.WECHAT_REFRESH_TOKEN.key] = ""
                preferences[CommonPreferenceKeys.WECHAT_TOKEN_EXPIRES_TIME.key] = 0L
                preferences[CommonPreferenceKeys.WECHAT_LOGIN_TIME.key] = 0L
                preferences[CommonPreferenceKeys.IS_LOGGED_IN.key] = false
            }

            LogManager.d("$TAG 微信用户信息清除成功")
        } catch (e: Exception) {
            LogManager.e("$TAG 清除微信用户信息失败", e)
            throw e
        }
    }

    /**
     * 更新微信访问令牌
     */
    suspend fun updateWeChatAccessToken(
        accessToken: String,
        refreshToken: String,
        expiresIn: Int
    ) {
        try {
            val currentTime = System.currentTimeMillis()
            // Uses the same seconds-to-milliseconds conversion as saveWeChatUserInfo. Only the
            // tokens and expiry change, so WECHAT_LOGIN_TIME and IS_LOGGED_IN keep their earlier
            // values.
            val expiresTime = currentTime + (expiresIn * 1000L)

            DataStoreManager.batchOperation { preferences ->
                preferences[CommonPreferenceKeys.WECHAT_ACCESS_TOKEN.key] = accessToken
                preferences[CommonPreferenceKeys.WECHAT_REFRESH_TOKEN.key] = refreshToken
                preferences[CommonPreferenceKeys.WECHAT_TOKEN_EXPIRES_TIME.key] = expiresTime
            }

            LogManager.d("$TAG 微信访问令牌更新成功")
        } catch (e: Exception) {
            LogManager.e("$TAG 更新微信访问令牌失败", *arrayOf(e))
            throw e
        }
    }
}
