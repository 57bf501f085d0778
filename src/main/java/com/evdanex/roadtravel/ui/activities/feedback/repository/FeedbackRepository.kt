package com.evdanex.roadtravel.ui.activities.feedback.repository

import com.evdanex.roadtravel.basiclibrary.mvvm.extensions.safeApiCall
import com.evdanex.roadtravel.basiclibrary.mvvm.state.Resource
import com.evdanex.roadtravel.basiclibrary.network.ApiService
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
        // The call's outcome comes back as a Resource, so callers branch on Success or Error.
        return safeApiCall {
            apiService.submitFeedback(content)
        }
    }

}
