package com.evdanex.roadtravel.ui.activities.aichat

import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.base.BaseViewModel
import com.evdanex.roadtravel.basiclibrary.mvvm.extensions.launchWithUiState
import com.evdanex.roadtravel.basiclibrary.mvvm.extensions.safeLaunch
import com.evdanex.roadtravel.basiclibrary.mvvm.state.Resource
import com.evdanex.roadtravel.basiclibrary.mvvm.state.UiState
import com.evdanex.roadtravel.ui.activities.aichat.models.ChatListData
import com.evdanex.roadtravel.ui.activities.aichat.repository.ChatRepository
import com.evdanex.roadtravel.ui.activities.aichat.websocket.ChatWebSocketManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

class AIChatViewModel : BaseViewModel<AIChatUiState>() {
    
    private val chatRepository: ChatRepository
    private val dataStoreRepository: DataStoreRepository
    private val webSocketManager: ChatWebSocketManager
    
    // 对话列表状态流
    private val _chatListState: MutableStateFlow<UiState<ChatListData>>
    
    // 登录错误处理标志，防止重复处理
    private val hasHandledLoginError: AtomicBoolean
    
    /**
     * 加载对话列表
     */
    fun loadChatList() {
        launchWithUiState(
            stateFlow = _chatListState,
            message = "加载对话列表..."
        ) {
            val result = chatRepository.getChatList()
            when (result) {
                is Resource.Success -> {
                    LogManager.d("AIChatViewModel", "对话列表加载成功，共 ${result.data.list.size} 个对话")
                    result.data
                }
                is Resource.Error -> {
                    LogManager.e("AIChatViewModel", "对话列表加载失败: ${result.message}")
                    // Failures are thrown rather than returned, because the block must yield
                    // ChatListData.
                    throw Exception(result.message)
                }
                is Resource.Loading -> {
                    // A Loading result is accepted only when it already carries data. Without data
                    // it is turned into a failure, so this block never yields null.
                    result.data ?: throw Exception("数据加载中")
                }
            }
        }
    }
    
    /**
     * 处理用户登录状态变化
     */
    fun handleUserLogin() {
        safeLaunch {
            updateState { copy(message = "处理用户登录") }
            LogManager.d("AIChatViewModel", "处理用户登录状态变化")
            showToast("跳转到登录页面")
        }
    }
    
    /**
     * 获取对话统计信息
     */
    fun getChatStats(): String {
        // An empty ID is treated as having no active conversation.
        val currentId = getCurrentConversationId()
        return if (currentId.isNotEmpty()) {
            "当前对话ID: $currentId"
        } else {
            "暂无活跃对话"
        }
    }
    
    /**
     * 检查登录状态并在已登录时连接WebSocket
     */
    private fun checkLoginStatusAndConnectWebSocket() {
        safeLaunch {
            try {
                val isLoggedIn = dataStoreRepository.isLoggedIn()
                val hasOpenId = dataStoreRepository.getWeChatOpenId().isNotEmpty()
                // Both checks must pass. A stored logged-in flag with an empty WeChat openId still
                // counts as not logged in.
                val isLoginValid = isLoggedIn && hasOpenId
                
                LogManager.d("AIChatViewModel", "检查登录状态: isLoggedIn=$isLoggedIn, hasOpenId=$hasOpenId, hasValidLogin=$isLoginValid")
                
                if (isLoginValid) {
                    LogManager.d("AIChatViewModel", "用户已登录，建立WebSocket连接")
                    
                    // 用户已登录，初始化对话和WebSocket
                    initializeChat()
                    initializeWebSocket()
                    
                    // 建立WebSocket连接
                    connectWebSocket()
                } else {
                    LogManager.d("AIChatViewModel", "用户未登录，跳过WebSocket连接")
                    updateState { copy(message = "用户未登录，等待登录后建立连接") }
                }
                
            } catch (e: Exception) {
                LogManager.e("AIChatViewModel", "检查登录状态失败", e)
                // 出错时也尝试连接WebSocket
                LogManager.w("AIChatViewModel", "登录状态检查异常，但仍然尝试建立WebSocket连接")
                // This fallback only connects. initializeChat and initializeWebSocket are skipped,
                // so no message or error collectors are started on this path.
                connectWebSocket()
            }
        }
    }
    
    /**
     * 登录成功后的处理
     */
    fun onLoginSuccess() {
        safeLaunch {
            try {
                // The error flag is cleared before reconnecting, so a login error after this
                // reconnect is handled again.
                LogManager.d("AIChatViewModel", "处理登录成功事件，重新建立WebSocket连接")
                
                // 重置登录错误处理标志
                hasHandledLoginError.set(false)
                LogManager.d("AIChatViewModel", "已重置登录错误处理标志")
                
                // 短暂延迟后再重新建立连接
                delay(200)
                
                // 重新初始化对话和WebSocket
                initializeChat()
                // Every call launches two more collectors on the manager's flows, and collectors
                // from earlier calls are not cancelled here.
                initializeWebSocket()
                
                // 建立WebSocket连接
                connectWebSocket()
                
                updateState { copy(message = "登录成功，已重新建立连接") }
                LogManager.d("AIChatViewModel", "登录成功处理完成")
            } catch (e: Exception) {
                // A failure here leaves the flag already cleared and skips the success message in
                // state.
                LogManager.e("AIChatViewModel", "处理登录成功事件失败", e)
                // 出错时只记录错误
            }
        }
    }

    /**
     * 初始化WebSocket
     */
    private fun initializeWebSocket() {
        // 监听消息流
        safeLaunch {
            webSocketManager.messageFlow.collect { message ->
                handleWebSocketMessage(message)
            }
        }
        
        // 监听错误流
        safeLaunch {
            webSocketManager.errorFlow.collect { error ->
                LogManager.e("AIChatViewModel", "WebSocket错误: $error")
                showToast("连接错误: $error")
            }
        }
    }
}
