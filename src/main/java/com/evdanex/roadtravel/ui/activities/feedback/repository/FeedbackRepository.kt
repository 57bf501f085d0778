/*
 * Sends feedback text through ApiService and returns the outcome as a Resource built by
 * safeApiCall.
 */
package com.evdanex.roadtravel.ui.activities.feedback.repository

import com.evdanex.roadtravel.basiclibrary.mvvm.extensions.safeApiCall
import com.evdanex.roadtravel.basiclibrary.mvvm.state.Resource
import com.evdanex.roadtravel.basiclibrary.network.ApiService
import com.evdanex.roadtravel.basiclibrary.network.models.ApiException
import javax.inject.Inject

/**
 * 反馈仓库
 */
class FeedbackRepository @Inject constructor(
    private val apiService: ApiService
){

    /**
     * 提交用户反馈
     */
    suspend fun userFeedback(
        content: String
    ): Resource<Any> {
        // A response whose isSuccess is false leaves the block by throwing an ApiException that
        // carries its code and msg, instead of being returned as data.
        return safeApiCall {
            // 业务码非0（如内容被拒）按失败返回
            apiService.submitFeedback(content).also { if (!it.isSuccess) throw ApiException(it.code, it.msg) }
        }
    }

}
