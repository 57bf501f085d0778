/*
 * Attaches the stored access token as a "token" header to outgoing OkHttp requests, except those
 * whose URL contains the login, refresh or register auth paths, which pass through untouched.
 * After the call returns, a 401 response makes the interceptor call TokenManager.clearTokens()
 * synchronously and then tokenProvider.onAuthFailure(). The response itself is still handed back
 * to the caller. The constructor initializes TokenManager with the given context when it is not
 * yet initialized, so the token lookups below can run.
 */
package com.evdanex.roadtravel.basiclibrary.network.interceptors

import android.content.Context
import com.evdanex.roadtravel.basiclibrary.auth.TokenManager
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * 认证拦截器
 * 自动添加 token 请求头
 * 收到 401 响应时清除认证信息并通知认证失败
 */
class AuthInterceptor(
    private val context: Context,
    private val tokenProvider: TokenProvider
) : Interceptor {

    private val TAG = "AuthInterceptor"

    init {
        // 确保TokenManager已初始化
        if (!TokenManager.isInitialized()) {
            TokenManager.initialize(context)
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        
        // 如果是认证相关请求，不需要添加 token
        if (isAuthRequest(originalRequest)) {
            // Auth endpoints get neither the header nor the 401 handling, so a failed login cannot
            // trigger onAuthFailure here.
            return chain.proceed(originalRequest)
        }
        
        // 添加 token 头
        val authenticatedRequest = addAuthHeader(originalRequest)
        val response = chain.proceed(authenticatedRequest)
        
        // 如果收到 401 响应，清除认证信息并通知认证失败
        if (response.code == 401) {
            // runBlocking holds the OkHttp thread until clearTokens finishes, so onAuthFailure
            // always runs after the tokens are cleared.
            runBlocking {
                clearAuthInfo()
            }
            notifyAuthFailure()
        }
        
        // A 401 is not retried; it reaches the caller unchanged after the cleanup.
        return response
    }

    private fun addAuthHeader(request: Request): Request {
        val token = getAccessToken()
        LogManager.d(TAG, "AuthInterceptor 获取到的 token: ${if (token.isNotEmpty()) "有效" else "空"}")
        
        // An empty token, including the "" that getAccessToken returns on an exception, sends the
        // request with no auth header at all.
        return if (token.isNotEmpty()) {
            LogManager.d(TAG, "添加 Authorization 头")
            // header() replaces any "token" header already on the request instead of adding a
            // second one.
            request.newBuilder()
                .header("token", token)
                .build()
        } else {
            // Token 为空，不添加头
            LogManager.w(TAG, "Token 为空，不添加 Authorization 头")
            request
        }
    }

    private fun isAuthRequest(request: Request): Boolean {
        val url = request.url.toString()
        // Plain substring match on the whole URL string, so the path fragment anywhere in the URL,
        // including the query, counts as an auth request.
        return url.contains("/auth/login") ||
                url.contains("/auth/refresh") ||
                url.contains("/auth/register")
    }

    private fun getAccessToken(): String {
        return try {
            val token = TokenManager.getAccessToken()
            LogManager.d(TAG, "TokenManager.getAccessToken() 返回: ${if (token.isNotEmpty()) "有效" else "空"}")
            token
        } catch (e: Exception) {
            LogManager.e(TAG, "获取 token 失败", e)
            ""
        }
    }

    private suspend fun clearAuthInfo() {
        TokenManager.clearTokens()
    }

    private fun notifyAuthFailure() {
        tokenProvider.onAuthFailure()
    }
}
