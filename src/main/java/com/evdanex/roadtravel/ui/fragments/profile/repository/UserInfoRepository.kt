/*
 * Runs three ApiService calls inside safeApiCall so that callers receive a Resource rather than a
 * raw reply. Fetching user info picks one of two endpoints by forceRefresh and returns the reply's
 * data. Logout and logoff throw an exception carrying the server message when the reply's
 * isSuccess is false, and otherwise return Unit. Beyond the injected ApiService the class keeps no
 * state, so its single shared instance has no call order to respect.
 */
package com.evdanex.roadtravel.ui.fragments.profile.repository

import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.base.BaseRepository
import com.evdanex.roadtravel.basiclibrary.mvvm.state.Resource
import com.evdanex.roadtravel.basiclibrary.network.ApiService
import com.evdanex.roadtravel.ui.fragments.profile.models.UserInfoData

import javax.inject.Inject
import javax.inject.Singleton

/**
 * 用户信息仓库类
 * 负责从API获取用户信息数据
 */
@Singleton
class UserInfoRepository @Inject constructor(
    private val apiService: ApiService
) : BaseRepository() {

     companion object {
        private const val TAG = "UserInfoRepository"
     }

    /**
     * 获取用户信息
     * 通过API接口获取用户信息数据
     * 
     * @param forceRefresh 是否强制刷新（跳过缓存）
     * @return Resource包装的用户信息数据
     */
    suspend fun getUserInfo(forceRefresh: Boolean = false): Resource<UserInfoData> {
        return safeApiCall {
            // forceRefresh only chooses which ApiService method is called, and both replies are
            // unwrapped the same way.
            val response = if (forceRefresh) {
                LogManager.d(TAG, "强制刷新用户信息，跳过缓存")
                apiService.getUserInfoForceRefresh()
            } else {
                LogManager.d(TAG, "获取用户信息，使用默认缓存策略")
                apiService.getUserInfo()
            }
            response.getDataOrThrow()
        }
    }

    /**
     * 用户注销登录
     * 调用后端API完成服务端登出操作
     *
     * @return Resource包装的登出结果
     */
    suspend fun logout(): Resource<Unit> {
        return safeApiCall {
            val response = apiService.logout()
            // A failed reply is raised as an exception inside the safeApiCall block, with the
            // server message as its text.
            if (!response.isSuccess) {
                throw Exception(response.message)
            }
            Unit
        }
    }

    /**
     * 注销账户
     * 调用后端API完成账户注销操作
     *
     * @return Resource包装的注销结果
     */
    suspend fun logoff(): Resource<Unit> {
        return safeApiCall {
            val response = apiService.logoff()
            // This is the same check as logout, but the exception text gets a fixed prefix.
            if (!response.isSuccess) {
                throw Exception("账户注销失败: ${response.message}")
            }
        }
    }
}
