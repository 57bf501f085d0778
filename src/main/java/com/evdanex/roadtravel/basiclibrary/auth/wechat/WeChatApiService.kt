package com.evdanex.roadtravel.basiclibrary.auth.wechat

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * WeChat API service interface
 * Handles WeChat OAuth2 API calls
 */
interface WeChatApiService {
    
    /**
     * Get access token using authorization code
     */
    @GET("sns/oauth2/access_token")
    suspend fun getAccessToken(
        @Query("appid") appId: String,
        @Query("secret") secret: String,
        @Query("code") code: String,
        @Query("grant_type") grantType: String = "authorization_code"
    ): Response<WeChatAccessTokenResponse>
    
    /**
     * Refresh access token
     */
    @GET("sns/oauth2/refresh_token")
    suspend fun refreshAccessToken(
        @Query("appid") appId: String,
        @Query("grant_type") grantType: String = "refresh_token",
        @Query("refresh_token") refreshToken: String
    ): Response<WeChatAccessTokenResponse>
    
    /**
     * Check if access token is valid
     */
    @GET("sns/auth")
    suspend fun checkAccessToken(
        @Query("access_token") accessToken: String,
        @Query("openid") openId: String
    ): Response<WeChatCheckTokenResponse>
    
    /**
     * Get user info
     */
    @GET("sns/userinfo")
    suspend fun getUserInfo(
        @Query("access_token") accessToken: String,
        @Query("openid") openId: String,
        @Query("lang") lang: String = "zh_CN"
    ): Response<WeChatUserInfoResponse>
}
