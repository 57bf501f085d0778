/*
 * Declares the backend's HTTP endpoints as a Retrofit interface. They cover cities and geocoding,
 * home data and plans, login and registration, AI chat, plan detail and routes, favorites, the
 * user center and feedback. Each method is a suspend function, so callers run it inside a
 * coroutine and receive the parsed body. Every parameter, POST calls included, travels in the
 * query string through @Query, and no method sends a request body. Most results come wrapped in
 * ApiResponse<T>; the home index, hot plans, init and login calls decode into their own response
 * types.
 */
package com.evdanex.roadtravel.basiclibrary.network

import com.evdanex.roadtravel.basiclibrary.network.models.ApiResponse
import com.evdanex.roadtravel.common.models.CollectPlan
import com.evdanex.roadtravel.common.models.UnCollectPlan
import com.evdanex.roadtravel.ui.activities.aichat.models.ChatHistoryData
import com.evdanex.roadtravel.ui.activities.aichat.models.ChatListData
import com.evdanex.roadtravel.ui.activities.aichat.models.InitChatData
import com.evdanex.roadtravel.ui.activities.city.models.CitiesResponseData
import com.evdanex.roadtravel.ui.activities.favorite.models.FavoriteListData
import com.evdanex.roadtravel.ui.activities.main.InitApiResponse
import com.evdanex.roadtravel.ui.activities.plan.models.MapV2Response
import com.evdanex.roadtravel.ui.activities.plan.models.PlanDetailData
import com.evdanex.roadtravel.ui.fragments.home.models.GeoData
import com.evdanex.roadtravel.ui.fragments.home.models.HomeApiResponse
import com.evdanex.roadtravel.ui.fragments.home.models.PlansApiResponse
import com.evdanex.roadtravel.ui.fragments.profile.models.UserInfoData

import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {
    // 获取城市列表
    @GET("api/v1/front/cities")
    suspend fun getCities(): ApiResponse<CitiesResponseData>

    /**
     * The latitude goes to query_lat and the longitude to query_lng. Both are plain Double
     * parameters, so swapping them at a call site still compiles and queries the wrong point.
     * Retrofit writes each value in its string form, so a call with 31.23 and 121.47 requests
     * api/v1/front/geo?query_lat=31.23&query_lng=121.47. The decoded GeoData arrives inside the
     * ApiResponse wrapper, like the cities call.
     */
    @GET("api/v1/front/geo")
    suspend fun getGeoInfo(
        @Query("query_lat") lat: Double,
        @Query("query_lng") lng: Double
    ): ApiResponse<GeoData>

    // 获取首页数据
    @GET("api/v1/front/index")
    suspend fun getHomeIndex(): HomeApiResponse

    // 获取热门旅行方案
    @GET("api/v1/front/plans")
    suspend fun getPlans(
        @Query("hot_tag") hotTag: String
    ): PlansApiResponse

    /**
     * 登录
     * @param method 登录方式：1-微信快捷登录；2-账号密码登录；3-手机号验证码登录
     * @param code 微信code(字符串，仅微信快捷登录时必传)
     * @param username 用户名或手机号(字符串，账号密码登陆时必传)
     * @param phone 手机号(字符串，手机号验证码登录时必传)
     * @param phonCode 短信验证码(字符串，手机号验证码登录时必传，参数名phone_code)
     * @param password 密码(字符串，账号密码登录时必传)
     * @param nickname 微信昵称(仅微信登录时，有则传)
     */
    @POST("api/v1/front/login")
    suspend fun login(
        @Query("method") method: Int = 1,
        @Query("code") code: String = "",
        @Query("username") username: String = "",
        @Query("phone") phone: String = "",
        @Query("phone_code") phonCode: String = "",
        @Query("password") password: String = "",
        @Query("nickname") nickname: String = ""
    ): com.evdanex.roadtravel.ui.activities.login.models.LoginResponse

    /**
     * 注册
     * @param username 用户名(必填)
     * @param password 密码(字符串，密码必填)
     * @param phone 手机号(非必填)
     * @param phoneCode 验证码(非必填)
     */
    @POST("api/v1/front/register")
    suspend fun register(
        @Query("username") username: String = "",
        @Query("phone") phone: String = "",
        @Query("phone_code") phoneCode: String = "",
        @Query("password") password: String = ""
    ): ApiResponse<com.evdanex.roadtravel.ui.activities.login.models.RegisterResponseData>

    /**
     * 发送手机验证码
     * @param phone 手机号(字符串，必填)
     * @param type 验证类型：1-注册，2-登录，3-忘记密码，4-绑定手机号
     */
    @POST("api/v1/front/send_phone_code")
    suspend fun sendPhoneCode(
        @Query("phone") phone: String = "",
        @Query("type") type: Int = 1
    ): ApiResponse<com.evdanex.roadtravel.common.models.SendPhoneCodeResponseData>

    // 获取初始化信息
    @GET("api/v1/front/init")
    suspend fun getInit(): InitApiResponse

    /**
     * 获取AI聊天列表
     * GET /api/v1/front/chat/list
     */
    @GET("api/v1/front/chat/list")
    suspend fun getChatList(): ApiResponse<ChatListData>

    /**
     * 获取AI聊天记录
     * GET /api/v1/front/chat/detail
     * 用于获取AI聊天记录内容
     * @param conversationId 会话id
     */
    @GET("api/v1/front/chat/detail")
    suspend fun getChatHistory(
        @Query("context_id") conversationId: String
    ): ApiResponse<ChatHistoryData>

    /**
     * 获取AI聊天首页列表
     * GET /api/v1/front/chat/index
     */
    @GET("api/v1/front/chat/index")
    suspend fun initChat(): ApiResponse<InitChatData>

    /**
     * 获取方案详情
     * GET /api/v1/front/plan/detail
     * @param planId 从首页列表或分享或直链进入旅行规划 或 聊天生成计划时必传
     * @param aiReqid 当从AI聊天框进入聊天计划时需传
     * @param needDeduct 用于记录是否需要扣费，1-需要，0-不需要
     */
    @GET("api/v1/front/plan/detail")
    suspend fun getPlanDetail(
        @Query("plan_id") planId: Int? = 0,
        @Query("ai_reqid") aiReqid: String? = null,
        @Query("need_deduct") needDeduct: Int? = 1
    ): ApiResponse<PlanDetailData>

    /**
     * 获取当前旅行方案中所有景点的驾车路径
     * GET /api/v1/front/plan/waymap_v2
     * @param planId 从首页列表或分享或直链进入旅行规划 或 聊天生成计划时必传
     * @param aiReqid 当从AI聊天框进入聊天计划时需传
     */
    @GET("api/v1/front/plan/waymap_v2")
    suspend fun getPlanPolyline(
        @Query("plan_id") planId: Int,
        @Query("ai_reqid") aiReqid: String? = null
    ): ApiResponse<MapV2Response>

    // ================================
    // 收藏计划功能
    // ================================

    /**
     * 收藏计划
     * @param aiReqid AI请求ID，将生成的计划入库并关联用户
     */
    @POST("api/v1/front/plan/submit")
    suspend fun collectPlan(
        @Query("ai_reqid") aiReqid: String
    ): ApiResponse<CollectPlan>

    // ================================
    // 取消收藏计划功能
    // ================================

    /**
     * 取消收藏旅行方案
     * @param planId 旅行方案ID
     */
    @POST("api/v1/front/user/planremove")
    suspend fun unCollectPlan(
        @Query("plan_id") planId: Int
    ): ApiResponse<UnCollectPlan>

    // ================================
    // 用户中心接口
    // ================================

    /**
     * 获取用户中心信息
     * GET /api/v1/front/user/center
     */
    @GET("api/v1/front/user/center")
    suspend fun getUserInfo(): ApiResponse<UserInfoData>

    /**
     * 强制刷新获取用户中心信息（跳过所有缓存）
     * GET /api/v1/front/user/center
     */
    @Headers("X-Cache-Strategy: FORCE_REFRESH")
    @GET("api/v1/front/user/center")
    suspend fun getUserInfoForceRefresh(): ApiResponse<UserInfoData>

    /**
     * 用户主动退出登录
     * POST /api/v1/front/user/logout
     */
    @POST("api/v1/front/user/logout")
    suspend fun logout(): ApiResponse<Any>

    /**
     * 用户注销
     * POST /api/v1/front/user/unregister
     */
    @POST("api/v1/front/user/unregister")
    suspend fun logoff(): ApiResponse<Any>

    // ================================
    // 收藏列表
    // ================================

    /**
     * 获取收藏的旅行计划
     * GET /api/v1/front/user/planlist
     * @param page 页码，从1开始
     * @param pageSize 每页数量
     */
    @GET("api/v1/front/user/planlist")
    suspend fun getFavoritePlans(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20
    ): ApiResponse<FavoriteListData>

    // ================================
    // 提交反馈意见
    // ================================

    /**
     * 提交意见反馈
     * POST /api/v1/front/feedback
     * @param content 反馈内容
     */
    @POST("api/v1/front/feedback")
    suspend fun submitFeedback(
        @Query("content") content: String
    ): ApiResponse<Any>

    /**
     * 绑定手机号
     * POST /api/v1/front/login_auth
     */
    @POST("api/v1/front/login_auth")
    suspend fun bindPhone(
        @Query("phone") phone: String = "",
        @Query("phone_code") phoneCode: String = "",
        @Query("open_id") openId: String = "",
        @Query("nickname") nickname: String = "",
        @Query("avatar") avatar: String = ""
    ): ApiResponse<com.evdanex.roadtravel.common.models.SendPhoneCodeResponseData>
}
