/*
 * Fetches AI chat data through the injected ApiService: starting a session, loading one
 * conversation's history and listing conversations. Each suspend call unwraps the response with
 * getDataOrThrow inside safeApiCall, which yields the Resource returned to the caller.
 */
package com.evdanex.roadtravel.ui.activities.aichat.repository

import com.evdanex.roadtravel.basiclibrary.mvvm.base.BaseRepository
import com.evdanex.roadtravel.basiclibrary.mvvm.state.Resource
import com.evdanex.roadtravel.basiclibrary.network.ApiService
import com.evdanex.roadtravel.ui.activities.aichat.models.ChatHistoryData
import com.evdanex.roadtravel.ui.activities.aichat.models.ChatListData
import com.evdanex.roadtravel.ui.activities.aichat.models.InitChatData

import javax.inject.Inject

/**
 * AI对话仓库
 * 处理AI对话相关的数据获取逻辑
 */
class ChatRepository @Inject constructor(
    private val apiService: ApiService
) : BaseRepository() {

    companion object {
        private const val TAG = "ChatRepository"
    }

    /**
     * 初始化聊天会话
     * @return 聊天信息数据
     */
    suspend fun initChat(): Resource<InitChatData> {
        return safeApiCall {
            // Any exception thrown by getDataOrThrow is raised inside the safeApiCall block rather
            // than directly in this method.
            apiService.initChat().getDataOrThrow()
        }
    }

    /**
     * 获取聊天历史记录
     * @param conversationId 会话ID
     * @return 聊天历史记录数据
     */
    suspend fun getChatHistory(conversationId: String): Resource<ChatHistoryData> {
        return safeApiCall {
            // The conversation ID is passed to ApiService unchanged, with no empty check.
            apiService.getChatHistory(conversationId).getDataOrThrow()
        }
    }

    /**
     * 获取聊天列表
     * @return 聊天列表数据
     */
    suspend fun getChatList(): Resource<ChatListData> {
        return safeApiCall {
            apiService.getChatList().getDataOrThrow()
        }
    }
}
