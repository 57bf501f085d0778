/*
 * Defines one Kotlin object whose properties are typed DataStore preference key definitions. Each
 * definition is built by a PreferenceKey factory (string, boolean, long, int, double or stringSet)
 * from three values: a storage key string, a default value and a human-readable description.
 * Callers pass these objects around instead of raw strings, so the key text is the identity of the
 * stored entry. Renaming a key string points the definition at a different entry, and stored
 * values under the old name are no longer reached through it. Each key string must stay unique
 * within this object, or two definitions would address the same entry. The object holds no other
 * state, and Kotlin builds all of these properties together on first access.
 */
package com.evdanex.roadtravel.basiclibrary.datastore.model

/**
 * 通用DataStore偏好设置键值对象
 * 
 * 定义所有DataStore中需要保存的偏好设置键和默认值
 * 包含应用程序的各种设置和数据缓存
 */
object CommonPreferenceKeys {
    
    // ==================== 用户设置 ====================
    
    // 用户ID
    val USER_ID = PreferenceKey.string(
        key = "user_id",
        defaultValue = "",
        description = "用户ID"
    )
    
    // 用户名
    val USER_NAME = PreferenceKey.string(
        key = "user_name",
        defaultValue = "",
        description = "用户名"
    )
    
    // 用户邮箱
    val USER_EMAIL = PreferenceKey.string(
        key = "user_email",
        defaultValue = "",
        description = "用户邮箱"
    )
    
    // 是否已登录
    val IS_LOGGED_IN = PreferenceKey.boolean(
        key = "is_logged_in",
        defaultValue = false,
        description = "是否已登录"
    )
    
    // ==================== 应用设置 ====================
    
    // 是否首次启动
    val IS_FIRST_LAUNCH = PreferenceKey.boolean(
        key = "is_first_launch",
        defaultValue = true,
        description = "是否首次启动"
    )
    
    // 应用版本
    val APP_VERSION = PreferenceKey.string(
        key = "app_version",
        defaultValue = "",
        description = "应用版本"
    )
    
    // 最后更新时间
    val LAST_UPDATE_TIME = PreferenceKey.long(
        key = "last_update_time",
        defaultValue = 0L,
        description = "最后更新时间"
    )
    
    // ==================== 主题设置 ====================
    
    // 主题模式
    val THEME_MODE = PreferenceKey.string(
        key = "theme_mode",
        defaultValue = "system", // light, dark, system
        description = "主题模式：light/dark/system"
    )


    
    // 语言设置
    val LANGUAGE = PreferenceKey.string(
        key = "language",
        defaultValue = "system",
        description = "语言设置"
    )
    
    // ==================== 定位设置 ====================
    
    // 最后已知城市
    val LAST_KNOWN_CITY = PreferenceKey.string(
        key = "last_known_city",
        defaultValue = "上海市",
        description = "最后已知城市"
    )
    
    // 定位权限是否已授予
    val LOCATION_PERMISSION_GRANTED = PreferenceKey.boolean(
        key = "location_permission_granted",
        defaultValue = false,
        description = "定位权限是否已授予"
    )
    
    // 是否启用自动定位
    val AUTO_LOCATION_ENABLED = PreferenceKey.boolean(
        key = "auto_location_enabled",
        defaultValue = true,
        description = "是否启用自动定位"
    )
    
    // ==================== 缓存设置 ====================
    
    // 缓存大小限制（MB）
    val CACHE_SIZE_MB = PreferenceKey.int(
        key = "cache_size_mb",
        defaultValue = 100,
        description = "缓存大小（MB）"
    )
    
    // 网络请求超时时间（秒）
    val NETWORK_TIMEOUT_SECONDS = PreferenceKey.int(
        key = "network_timeout_seconds",
        defaultValue = 30,
        description = "网络超时时间（秒）"
    )
    
    // ==================== 调试设置 ====================
    
    // 是否启用调试模式
    val DEBUG_MODE_ENABLED = PreferenceKey.boolean(
        key = "debug_mode_enabled",
        defaultValue = false,
        description = "是否启用调试模式"
    )
    
    // 日志级别
    val LOG_LEVEL = PreferenceKey.string(
        key = "log_level",
        defaultValue = "INFO",
        description = "日志级别"
    )
    
    // ==================== 用户偏好 ====================
    
    // 收藏的城市列表
    val FAVORITE_CITIES = PreferenceKey.stringSet(
        key = "favorite_cities",
        defaultValue = emptySet(),
        description = "收藏的城市列表"
    )
    
    // 消息通知设置
    val NOTIFICATION_ENABLED = PreferenceKey.boolean(
        key = "notification_enabled",
        defaultValue = true,
        description = "是否启用通知"
    )
    
    // 隐私政策同意设置
    val PRIVACY_POLICY_AGREED = PreferenceKey.boolean(
        key = "privacy_policy_agreed",
        defaultValue = false,
        description = "用户是否已同意隐私政策和用户协议"
    )
    
    // ==================== 数据同步设置 ====================
    
    // 是否启用自动备份
    val AUTO_BACKUP_ENABLED = PreferenceKey.boolean(
        key = "auto_backup_enabled",
        defaultValue = false,
        description = "是否启用自动备份"
    )
    
    // ==================== 系统初始化数据 ====================
    
    // 初始化默认区域ID
    val INIT_ZONE_ID = PreferenceKey.int(
        key = "init_zone_id",
        defaultValue = 7,
        description = "初始化区域ID"
    )
    
    // 初始化默认区域名称
    val INIT_ZONE_NAME = PreferenceKey.string(
        key = "init_zone_name",
        defaultValue = "上海市",
        description = "初始化区域名称"
    )
    
    // 初始化默认纬度
    val INIT_LAT = PreferenceKey.double(
        key = "init_lat",
        defaultValue = 31.231706,
        description = "初始化纬度"
    )
    
    // 初始化默认经度
    val INIT_LNG = PreferenceKey.double(
        key = "init_lng",
        defaultValue = 121.472644,
        description = "初始化经度"
    )

    // 客服微信
    val INIT_SERVICE_WX = PreferenceKey.string(
        key = "init_service_wx",
        defaultValue = "",
        description = "客服微信"
    )

    // 客服邮箱
    val INIT_SERVICE_EMAIL = PreferenceKey.string(
        key = "init_service_email",
        defaultValue = "",
        description = "客服邮箱"
    )

    // 分享任务ID
    val INIT_SHARE_TASK_ID = PreferenceKey.int(
        key = "init_share_task_id",
        defaultValue = 0,
        description = "分享任务ID"
    )

    // 分享任务描述
    val INIT_SHARE_TASK_DESC = PreferenceKey.string(
        key = "init_share_task_desc",
        defaultValue = "",
        description = "分享任务描述"
    )

    // 分享任务积分值
    val INIT_SHARE_TASK_VALUE = PreferenceKey.int(
        key = "init_share_task_value",
        defaultValue = 0,
        description = "分享任务积分值"
    )

    // 规划费用金额
    val INIT_PLAN_COST_AMOUNT = PreferenceKey.int(
        key = "init_plan_cost_amount",
        defaultValue = 100,
        description = "规划费用金额"
    )

    // 绑定邀请奖励
    val INIT_BIND_INVITE_GIVE = PreferenceKey.int(
        key = "init_bind_invite_give",
        defaultValue = 10,
        description = "绑定邀请奖励"
    )

    // 规划PDF费用金额
    val INIT_PLAN_PDF_COST_AMOUNT = PreferenceKey.int(
        key = "init_plan_pdf_cost_amount",
        defaultValue = 100,
        description = "规划PDF费用金额"
    )

    // 套餐购买服务链接
    val INIT_PACKAGE_BUY_SERVICE = PreferenceKey.string(
        key = "init_package_buy_service",
        defaultValue = "",
        description = "套餐购买服务链接"
    )

    // 广告类型
    val INIT_AD_TYPE = PreferenceKey.string(
        key = "init_ad_type",
        defaultValue = "",
        description = "广告类型"
    )

    // 广告ID
    val INIT_AD_ID = PreferenceKey.string(
        key = "init_ad_id",
        defaultValue = "",
        description = "广告ID"
    )

    // 广告积分金额
    val INIT_AD_AMOUNT = PreferenceKey.int(
        key = "init_ad_amount",
        defaultValue = 0,
        description = "广告积分金额"
    )
    
    // ==================== 地理信息缓存 ====================

    // 详细地址
    val GEO_ADDRESS = PreferenceKey.string(
        key = "geo_address",
        defaultValue = "",
        description = "详细地址"
    )

    // 城市名称
    val GEO_CITY = PreferenceKey.string(
        key = "geo_city",
        defaultValue = "",
        description = "城市名称"
    )

    // 纬度
    val GEO_LAT = PreferenceKey.double(
        key = "geo_lat",
        defaultValue = 0.0,
        description = "纬度"
    )

    // 经度
    val GEO_LNG = PreferenceKey.double(
        key = "geo_lng",
        defaultValue = 0.0,
        description = "经度"
    )

    // 地理区域ID
    val GEO_ZONE_ID = PreferenceKey.int(
        key = "geo_zone_id",
        defaultValue = 0,
        description = "地理区域ID"
    )

    // 最近一次的对话Id
    val CONVERSION_ID = PreferenceKey.string(
        key = "conversion_id",
        defaultValue = "",
        description = "最近一次的对话Id"
    )
    
    // 微信相关配置
    val WECHAT_OPEN_ID = PreferenceKey.string(
        key = "wechat_open_id",
        defaultValue = "",
        description = "微信OpenID"
    )
    
    /**
     * The WeChat UnionID is kept as a string with an empty default, alongside the OpenID above. An
     * empty value is therefore the only in-band sign that nothing has been saved, so a caller
     * checking for a stored identity must test for the empty string rather than for null.
     */
    val WECHAT_UNION_ID = PreferenceKey.string(
        key = "wechat_union_id",
        defaultValue = "",
        description = "微信UnionID"
    )
    
    /**
     * The WeChat nickname is stored separately from USER_NAME and PASSWORD_LOGIN_USERNAME. Writing
     * one of these three string entries does not change the others, so any code that wants them to
     * agree must write each key itself.
     */
    val WECHAT_NICKNAME = PreferenceKey.string(
        key = "wechat_nickname",
        defaultValue = "",
        description = "微信昵称"
    )
    
    /**
     * The description calls this value a URL, but the factory call only fixes its type as string
     * with an empty default. Nothing in this definition checks the format, so readers should
     * handle both an empty string and a value that is not a valid link.
     */
    val WECHAT_AVATAR = PreferenceKey.string(
        key = "wechat_avatar",
        defaultValue = "",
        description = "微信头像URL"
    )
    
    /**
     * Unlike the other WeChat string keys, this one defaults to the non-empty text "未知" rather
     * than "". A read that finds no stored value therefore returns "未知" here. A check for
     * emptiness cannot tell an unset entry apart from a saved one for this key.
     */
    val WECHAT_SEX = PreferenceKey.string(
        key = "wechat_sex",
        defaultValue = "未知",
        description = "微信性别"
    )
    
    /**
     * The WeChat province, city and country are three independent string keys, each with an empty
     * default. A profile update that changes only some of them leaves the rest holding whatever
     * was stored before.
     */
    val WECHAT_PROVINCE = PreferenceKey.string(
        key = "wechat_province",
        defaultValue = "",
        description = "微信省份"
    )
    
    /**
     * WECHAT_CITY is separate from GEO_CITY, SELECTED_CITY_NAME, LOCATION_CITY_NAME and
     * LAST_KNOWN_CITY. Each has its own key string and default, and LAST_KNOWN_CITY defaults to a
     * non-empty city name while this one defaults to "". Writing any one of them leaves the others
     * unchanged.
     */
    val WECHAT_CITY = PreferenceKey.string(
        key = "wechat_city",
        defaultValue = "",
        description = "微信城市"
    )
    
    /**
     * The country follows the same pattern as the province and city above: a plain string with an
     * empty default and no fixed set of allowed values.
     */
    val WECHAT_COUNTRY = PreferenceKey.string(
        key = "wechat_country",
        defaultValue = "",
        description = "微信国家"
    )
    
    /**
     * The access token is stored as a plain string under its own key, with an empty default. Its
     * validity in time is tracked only by WECHAT_TOKEN_EXPIRES_TIME below, so code reading the
     * token needs that second key to judge whether it is still usable.
     */
    val WECHAT_ACCESS_TOKEN = PreferenceKey.string(
        key = "wechat_access_token",
        defaultValue = "",
        description = "微信访问令牌"
    )
    
    /**
     * The refresh token is kept under its own key, separate from the access token. Writing a new
     * access token does not touch this entry, so the two can be replaced at different times.
     */
    val WECHAT_REFRESH_TOKEN = PreferenceKey.string(
        key = "wechat_refresh_token",
        defaultValue = "",
        description = "微信刷新令牌"
    )
    
    /**
     * The expiry is a long with default 0L, described as a timestamp. The unit is not fixed by
     * this definition, so comparisons must use the same unit the writer used. With the default of
     * 0, any positive current time compares as later. For example, a check of now > 0 is true, so
     * an unset expiry reads as already expired.
     */
    val WECHAT_TOKEN_EXPIRES_TIME = PreferenceKey.long(
        key = "wechat_token_expires_time",
        defaultValue = 0L,
        description = "微信令牌过期时间戳"
    )
    
    /**
     * The login time is also a long defaulting to 0L, the same shape as LAST_UPDATE_TIME. A stored
     * value of 0 cannot be told apart from "never recorded", so any logic that measures elapsed
     * time since login should treat 0 as unset.
     */
    val WECHAT_LOGIN_TIME = PreferenceKey.long(
        key = "wechat_login_time",
        defaultValue = 0L,
        description = "微信登录时间戳"
    )
    
    // ==================== 城市选择相关 ====================
    
    // 用户选择的城市ID
    val SELECTED_CITY_ID = PreferenceKey.int(
        key = "selected_city_id",
        defaultValue = 0,
        description = "用户选择的城市ID"
    )
    
    // 用户选择的城市名称
    val SELECTED_CITY_NAME = PreferenceKey.string(
        key = "selected_city_name",
        defaultValue = "",
        description = "用户选择的城市名称"
    )
    
    // 用户选择的城市拼音
    val SELECTED_CITY_PINYIN = PreferenceKey.string(
        key = "selected_city_pinyin",
        defaultValue = "",
        description = "用户选择的城市拼音"
    )
    
    // 用户选择的城市经度
    val SELECTED_CITY_LNG = PreferenceKey.double(
        key = "selected_city_lng",
        defaultValue = 0.0,
        description = "用户选择的城市经度"
    )
    
    // 用户选择的城市纬度
    val SELECTED_CITY_LAT = PreferenceKey.double(
        key = "selected_city_lat",
        defaultValue = 0.0,
        description = "用户选择的城市纬度"
    )
    
    // 用户选择的城市省份
    val SELECTED_CITY_PROVINCE = PreferenceKey.string(
        key = "selected_city_province",
        defaultValue = "",
        description = "用户选择的城市省份"
    )
    
    // 定位的城市ID
    val LOCATION_CITY_ID = PreferenceKey.int(
        key = "location_city_id",
        defaultValue = 0,
        description = "定位城市ID"
    )
    
    // 定位的城市名称
    val LOCATION_CITY_NAME = PreferenceKey.string(
        key = "location_city_name",
        defaultValue = "",
        description = "定位城市名称"
    )
    
    // 定位的城市拼音
    val LOCATION_CITY_PINYIN = PreferenceKey.string(
        key = "location_city_pinyin",
        defaultValue = "",
        description = "定位城市拼音"
    )
    
    // 定位的城市经度
    val LOCATION_CITY_LNG = PreferenceKey.double(
        key = "location_city_lng",
        defaultValue = 0.0,
        description = "定位城市经度"
    )
    
    // 定位的城市纬度
    val LOCATION_CITY_LAT = PreferenceKey.double(
        key = "location_city_lat",
        defaultValue = 0.0,
        description = "定位城市纬度"
    )
    
    // 定位的城市省份
    val LOCATION_CITY_PROVINCE = PreferenceKey.string(
        key = "location_city_province",
        defaultValue = "",
        description = "定位城市省份"
    )
    
    // ==================== 登录相关数据 ====================
    
    // 用户手机号
    val USER_PHONE_NUM = PreferenceKey.string(
        key = "user_phone_num",
        defaultValue = "",
        description = "用户手机号"
    )
    
    // 上次登录方式
    val LAST_LOGIN_METHOD = PreferenceKey.int(
        key = "last_login_method",
        defaultValue = 0,
        description = "上次登录方式"
    )

    // 用户密码
    val USER_PASSWORD = PreferenceKey.string(
        key = "user_password",
        defaultValue = "",
        description = "用户密码"
    )

    /**
     * 密码登录专用用户名
     */
    val PASSWORD_LOGIN_USERNAME = PreferenceKey.string(
        key = "password_login_username",
        defaultValue = "",
        description = "密码登录专用用户名"
    )
}
