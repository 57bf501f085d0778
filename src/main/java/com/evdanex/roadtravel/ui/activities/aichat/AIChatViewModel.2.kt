package com.evdanex.roadtravel.ui.activities.aichat

import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.base.BaseViewModel
import com.evdanex.roadtravel.basiclibrary.mvvm.extensions.launchWithUiState
import com.evdanex.roadtravel.basiclibrary.mvvm.extensions.safeLaunch
import com.evdanex.roadtravel.basiclibrary.mvvm.state.Resource
import com.evdanex.roadtravel.basiclibrary.mvvm.state.UiState
import com.evdanex.roadtravel.ui.activities.aichat.models.ChatHistoryData
import com.evdanex.roadtravel.ui.activities.aichat.models.ChatHistoryItem
import com.evdanex.roadtravel.ui.activities.aichat.models.InitChatData
import com.evdanex.roadtravel.ui.activities.aichat.models.ReplyOption
import com.evdanex.roadtravel.ui.activities.aichat.models.StreamingMessage
import com.evdanex.roadtravel.ui.activities.aichat.models.ThinkingData
import com.evdanex.roadtravel.ui.activities.aichat.repository.ChatRepository
import com.evdanex.roadtravel.ui.activities.plan.models.PlanDetailData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first

class AIChatViewModel(
    private val chatRepository: ChatRepository
) : BaseViewModel<AIChatUiState>() {

    // ==================== 状态管理 ====================

    /**
     * 会话ID流
     * 管理聊天会话的唯一标识
     */
    private val conversationId = savedStateHandle.getStateFlow("conversation_id", "")

    private val _initChatState = MutableStateFlow<UiState<InitChatData>>(UiState.Idle)

    private val _chatHistoryState = MutableStateFlow<UiState<ChatHistoryData>>(UiState.Idle)

    /**
     * 对话列表显示状态
     */
    private val _showChatListBottomSheet = MutableStateFlow(false)
    val showChatListBottomSheet: StateFlow<Boolean> = _showChatListBottomSheet

    private val _streamingMessages = MutableStateFlow<Map<String, StreamingMessage>>(emptyMap())


    private val _isThinkingPhase = MutableStateFlow(false)


    private val _thinkingContentExpanded = MutableStateFlow<Map<String, Boolean>>(emptyMap())


    private val _localMessageThinkingData = MutableStateFlow<Map<String, ThinkingData>>(emptyMap())

    private val _localMessageReplyOptions = MutableStateFlow<Map<String, List<ReplyOption>>>(emptyMap())

    private val _itineraryMessageIds = MutableStateFlow<Set<String>>(emptySet())
    /** requestId -> aiReqId 映射 */

    private val _itineraryAiReqIdByRequestId = MutableStateFlow<Map<String, String>>(emptyMap())
    /** 行程详情：aiReqId -> data */

    private val _planDetailByAiReqId = MutableStateFlow<Map<String, PlanDetailData>>(emptyMap())

    /**
     * 记录已处理的历史消息内容，用于去重
     */
    private val _processedHistoryContent = MutableStateFlow<Map<String, String>>(emptyMap())

    /**
     * Internal and mutable so other code in this module can drive streaming and thinking state
     * directly.
     */
    internal val _isStreaming = MutableStateFlow(false)

    internal val _isThinking = MutableStateFlow(false)

    internal val _userMessages = MutableStateFlow<List<ChatHistoryItem>>(emptyList())

    internal fun waitForHistoryLoaded(conversationId: String, onLoaded: () -> Unit) {
        safeLaunch {
            // 检查当前历史加载状态
            val currentState = _chatHistoryState.value

            when (currentState) {
                is UiState.Success -> {
                    LogManager.d("AIChatViewModel", "历史消息已加载完成，直接执行回调")
                    // History is already loaded, so no reload is started.
                    onLoaded()
                }

                is UiState.Error -> {
                    LogManager.e("AIChatViewModel", "历史消息加载失败，仍然执行回调: ${currentState.message}")
                    // A failed load does not block the caller.
                    onLoaded() // 即使历史加载失败也执行回调
                }

                else -> {
                    LogManager.d("AIChatViewModel", "需要等待历史消息加载，当前状态: $currentState")

                    // Starts the load before waiting. Idle and Loading states are passed over by
                    // the filter below, so only a finished load ends the wait.
                    loadChatHistory(conversationId)

                    // Runs the callback on success, on error and on exception alike, so the caller
                    // always proceeds once loading settles. If the state never reaches Success or
                    // Error, this waits until the coroutine is cancelled.
                    try {
                        // 等待加载结束（成功或失败）
                        val finalState = _chatHistoryState
                            .filter { it is UiState.Success || it is UiState.Error }
                            .first()
                        when (finalState) {
                            is UiState.Success -> {
                                LogManager.d("AIChatViewModel", "历史消息加载完成，执行回调")
                            }

                            is UiState.Error -> {
                                LogManager.e("AIChatViewModel", "历史消息加载失败: ${finalState.message}")
                            }

                            else -> {
                                LogManager.w("AIChatViewModel", "意外的状态: $finalState")
                            }
                        }

                        onLoaded()
                    } catch (e: Exception) {
                        LogManager.e("AIChatViewModel", "等待历史消息加载时发生异常", e)
                        // 即使发生异常也执行回调
                        onLoaded()
                    }
                }
            }
        }
    }

    fun generateNewConversationId() {
        // Resets the id to the saved-state default. No new id is created here.
        setConversationId("")
    }

    fun getCurrentConversationId(): String {
        return conversationId.value
    }

    internal fun loadInitChatData() {
        launchWithUiState(
            stateFlow = _initChatState,
            loadingMessage = "加载聊天初始化数据..."
        ) {
            when (val result = chatRepository.initChat()) {
                is Resource.Success -> result.data
                is Resource.Error -> throw Exception(result.message)
                is Resource.Loading -> result.data ?: throw Exception("数据加载中")
            }
        }
    }

    /**
     * 加载聊天历史
     */
    internal fun loadChatHistory(conversationId: String) {
        launchWithUiState(
            stateFlow = _chatHistoryState,
            loadingMessage = "加载聊天历史..."
        ) {
            when (val result = chatRepository.getChatHistory(conversationId)) {
                is Resource.Success -> {
                    val data = result.data
                    // Fills the local message data before the state turns Success, so a waiter
                    // woken by Success sees history already processed.
                    processHistoryMessages(data)
                    data
                }

                is Resource.Error -> throw Exception(result.message)
                is Resource.Loading -> result.data ?: throw Exception("数据加载中")
            }
        }
    }

    /**
     * 刷新聊天初始化数据
     */
    fun refreshChatData() {
        loadInitChatData()
    }

    // ==================== 用户交互方法 ====================

    /**
     * 处理新对话按钮点击：创建新对话
     */
    fun handleNewConversation() {
        safeLaunch {
            LogManager.d("AIChatViewModel", "处理新对话按钮点击")
            startNewConversation()
        }
    }

    /**
     * 处理聊天历史按钮点击
     *
     * 显示历史对话列表
     */
    fun handleChatHistory() {
        safeLaunch {
            LogManager.d("AIChatViewModel", "处理聊天历史按钮点击，显示对话列表")
            showChatListBottomSheet()
        }
    }

    /**
     * 显示对话列表底部弹窗并加载对话列表
     */
    fun showChatListBottomSheet() {
        safeLaunch {
            // The sheet is shown before the list loads, so it opens at once and fills in when the
            // load completes.
            _showChatListBottomSheet.value = true
            loadChatList()
        }
    }

    /**
     * 隐藏对话列表底部弹窗
     */
    fun hideChatListBottomSheet() {
        _showChatListBottomSheet.value = false
    }

    /**
     * 选择对话（切换到指定对话）
     * @param contextId 对话ID
     * @param title 对话标题
     */
    fun selectConversation(contextId: String, title: String) {
        safeLaunch {
            LogManager.d("AIChatViewModel", "选择对话: $title, contextId: $contextId")
            hideChatListBottomSheet()
            // Local data, including the dedup record, is cleared before the new id is set and its
            // history loaded, so the old conversation's messages are not merged into the new one
            // or counted as already processed.
            clearLocalChatData()
            setConversationId(contextId)
            loadChatHistory(contextId)
        }
    }

    /**
     * 清除本地聊天数据
     */
    internal fun clearLocalChatData() {
        LogManager.d("AIChatViewModel", "清除本地聊天数据")

        // 清空所有UI相关的状态数据
        _streamingMessages.value = emptyMap()
        _userMessages.value = emptyList()
        _localMessageThinkingData.value = emptyMap()
        _thinkingContentExpanded.value = emptyMap()
        _localMessageReplyOptions.value = emptyMap()
        _itineraryMessageIds.value = emptySet()
        _itineraryAiReqIdByRequestId.value = emptyMap()
        _planDetailByAiReqId.value = emptyMap()
        _processedHistoryContent.value = emptyMap()

        _isStreaming.value = false
        _isThinking.value = false
        _isThinkingPhase.value = true

        LogManager.d("AIChatViewModel", "本地聊天数据清除完成")
    }

}
