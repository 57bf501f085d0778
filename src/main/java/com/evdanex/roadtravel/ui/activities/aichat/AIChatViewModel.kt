package com.evdanex.roadtravel.ui.activities.aichat

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.base.BaseViewModel
import com.evdanex.roadtravel.basiclibrary.mvvm.extensions.safeLaunch
import com.evdanex.roadtravel.basiclibrary.mvvm.state.UiState
import com.evdanex.roadtravel.ui.activities.aichat.models.ChatHistoryData
import com.evdanex.roadtravel.ui.activities.aichat.models.ChatHistoryItem
import com.evdanex.roadtravel.ui.activities.aichat.models.ChatListData
import com.evdanex.roadtravel.ui.activities.aichat.models.InitChatData
import com.evdanex.roadtravel.ui.activities.aichat.models.ReplyOption
import com.evdanex.roadtravel.ui.activities.aichat.models.StreamingMessage
import com.evdanex.roadtravel.ui.activities.aichat.models.ThinkingData
import com.evdanex.roadtravel.ui.activities.aichat.repository.ChatRepository
import com.evdanex.roadtravel.ui.activities.aichat.websocket.ChatConnectionState
import com.evdanex.roadtravel.ui.activities.aichat.websocket.ChatWebSocketManager
import com.evdanex.roadtravel.ui.activities.plan.models.PlanDetailData
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * AI聊天页面ViewModel
 * 负责管理AI聊天相关的业务逻辑和状态
 */

class AIChatViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val chatRepository: ChatRepository
) : BaseViewModel<AIChatUiState>() {

    companion object {
        private const val TAG = "AIChatViewModel"
    }

    /**
     * Both are process-wide instances, so state is shared with every other holder of them.
     */
    private val dataStoreRepository = DataStoreRepository.getInstance()
    /**
     * Receives the application context, which outlives any Activity.
     */
    private val webSocketManager = ChatWebSocketManager.getInstance(context)

    // 最后一次发送消息的参数
    private var lastMessageParams: SendMessageParams? = null
    // 流式超时监控Job
    private var streamingTimeoutJob: Job? = null

    // 对话ID从DataStoreRepository获取，使用StateFlow转换
    val conversationId = dataStoreRepository.getConversionIDFlow()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = ""
        )

    // 初始化聊天状态
    private val _initChatState = MutableStateFlow<UiState<InitChatData>>(UiState.Idle)
    /**
     * Each public StateFlow is a read-only view, and only this class writes the backing
     * MutableStateFlow.
     */
    val initChatState: StateFlow<UiState<InitChatData>> = _initChatState.asStateFlow()

    // 聊天记录状态
    private val _chatHistoryState = MutableStateFlow<UiState<ChatHistoryData>>(UiState.Idle)
    val chatHistoryState: StateFlow<UiState<ChatHistoryData>> = _chatHistoryState.asStateFlow()

    // 聊天列表状态
    private val _chatListState = MutableStateFlow<UiState<ChatListData>>(UiState.Idle)
    val chatListState: StateFlow<UiState<ChatListData>> = _chatListState.asStateFlow()

    // 底部弹框显示状态
    private val _showChatListBottomSheet = MutableStateFlow(false)
    val showChatListBottomSheet: StateFlow<Boolean> = _showChatListBottomSheet.asStateFlow()

    // 使用 WebSocket 管理器的状态
    val connectionState: StateFlow<ChatConnectionState> = webSocketManager.connectionState

    // 流式消息状态
    private val _streamingMessages =
        MutableStateFlow<Map<String, StreamingMessage>>(mutableMapOf())
    val streamingMessages: StateFlow<Map<String, StreamingMessage>> =
        _streamingMessages.asStateFlow()

    // 当前正在处理的流式消息ID
    private val _currentStreamingMessageId = MutableStateFlow<String?>(null)
    val currentStreamingMessageId: StateFlow<String?> = _currentStreamingMessageId.asStateFlow()

    // 消息接收计数器
    private var messageReceiveCounter = AtomicLong(0)

    // 思考阶段状态
    private val _isThinkingPhase = MutableStateFlow(true)
    /**
     * Starts true, so until something changes it the UI treats the chat as being in the thinking
     * phase.
     */
    val isThinkingPhase: StateFlow<Boolean> = _isThinkingPhase.asStateFlow()

    // 思考内容展开状态
    private val _thinkingContentExpanded = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    val thinkingContentExpanded: StateFlow<Map<String, Boolean>> = _thinkingContentExpanded.asStateFlow()

    // 存储 local_message_id 到 ThinkingData 的映射
    private val _localMessageThinkingData = MutableStateFlow<Map<String, ThinkingData>>(emptyMap())
    val localMessageThinkingData: StateFlow<Map<String, ThinkingData>> = _localMessageThinkingData.asStateFlow()

    // 存储 local_message_id 到 reply_options 列表的映射
    private val _localMessageReplyOptions = MutableStateFlow<Map<String, List<ReplyOption>>>(emptyMap())
    val localMessageReplyOptions: StateFlow<Map<String, List<ReplyOption>>> = _localMessageReplyOptions.asStateFlow()

    // 行程规划消息的 ID 集合
    private val _itineraryMessageIds = MutableStateFlow<Set<String>>(emptySet())
    val itineraryMessageIds: StateFlow<Set<String>> = _itineraryMessageIds.asStateFlow()
    // 请求ID -> ai_req_id 的映射
    private val _itineraryAiReqIdByRequestId = MutableStateFlow<Map<String, String>>(emptyMap())
    val itineraryAiReqIdByRequestId: StateFlow<Map<String, String>> = _itineraryAiReqIdByRequestId.asStateFlow()
    // 按 ai_req_id 存储规划详情（ai_req_id -> PlanDetailData）
    private val _planDetailByAiReqId = MutableStateFlow<Map<String, PlanDetailData>>(emptyMap())
    val planDetailByAiReqId: StateFlow<Map<String, PlanDetailData>> = _planDetailByAiReqId.asStateFlow()

    // 存储因余额不足导致失败的 ai_req_id 集合
    private val _insufficientBalanceAiReqIds = MutableStateFlow<Set<String>>(emptySet())
    val insufficientBalanceAiReqIds: StateFlow<Set<String>> = _insufficientBalanceAiReqIds.asStateFlow()

    // 存储历史消息ID到处理后内容的映射
    // 键：messageId，值：处理后的内容
    private val _processedHistoryContent = MutableStateFlow<Map<String, String>>(emptyMap())
    val processedHistoryContent: StateFlow<Map<String, String>> = _processedHistoryContent.asStateFlow()

    // 流式状态
    private val _isStreaming = MutableStateFlow(false)
    val isStreaming: StateFlow<Boolean> = _isStreaming.asStateFlow()

    // 思考中状态
    private val _isThinking = MutableStateFlow(false)
    val isThinking: StateFlow<Boolean> = _isThinking.asStateFlow()

    // 用户消息列表
    private val _userMessages = MutableStateFlow<List<ChatHistoryItem>>(emptyList())
    val userMessages: StateFlow<List<ChatHistoryItem>> = _userMessages.asStateFlow()

    // 是否已处理过登录错误
    private val hasHandledLoginError = AtomicBoolean(false)

    override fun createInitialState() = AIChatUiState()

    /**
     * Connects first, then starts watching login changes.
     */
    init {
        LogManager.d(TAG, "AIChatViewModel启动")

        // 检查登录状态并连接 WebSocket
        checkLoginStatusAndConnectWebSocket()

        // 监听登录状态变化
        monitorLoginStatus()
    }

    /**
     * 初始化聊天
     */
    private fun initializeChat() {
        safeLaunch {
            updateState { it.copy(message = "初始化聊天中...") }
            
            // 检查是否已有对话ID，从DataStoreRepository获取
            conversationId.collect { existingConversationId ->
                if (existingConversationId.isNotBlank()) {
                    // 使用现有对话ID，走直接聊天接口
                    LogManager.d(TAG, "使用现有对话ID: $existingConversationId")
                    updateState { 
                        it.copy(
                            conversationId = existingConversationId,
                            message = "已连接到现有对话"
                        )
                    }
                } else {
                    // 没有对话ID，走初始化聊天接口
                    LogManager.d(TAG, "没有对话ID，调用初始化聊天接口")
                    // Only reached when no stored ID exists. Each Loading, Success or Error result
                    // replaces initChatState.
                    chatRepository.initChat()
                        .collect { state ->
                            when (state) {
                                is UiState.Loading -> {
                                    _initChatState.value = state
                                }
                                is UiState.Success -> {
                                    _initChatState.value = state
                                    // Success clears isLoading and falls back to a fixed text when
                                    // the server sends no message.
                                    updateState {
                                        it.copy(
                                            isLoading = false,
                                            message = state.data.message ?: "聊天初始化成功"
                                        )
                                    }
                                    LogManager.d(TAG, "聊天初始化成功: ${state.data}")
                                }
                                is UiState.Error -> {
                                    // Error stores the state for observers and also raises a
                                    // user-facing error through showError.
                                    _initChatState.value = state
                                    showError("初始化聊天失败: ${state.message}")
                                    LogManager.e(TAG, "聊天初始化失败: ${state.message}")
                                }
                                // Idle is ignored, so initChatState keeps its previous value.
                                UiState.Idle -> {
                                    // 空闲状态，不处理
                                }
                            }
                        }
                }
            }
        }
    }

    /**
     * 设置对话ID
     */
    fun setConversationId(conversationId: String) {
        safeLaunch {
            // A failed write is caught here, so the user sees an error and the UI message is not
            // updated.
            try {
                // 将对话ID存储到DataStoreRepository中
                dataStoreRepository.setConversionID(conversationId)
                updateState { it.copy(message = "设置对话ID: $conversationId") }
                LogManager.d(TAG, "对话ID设置成功: $conversationId")
            } catch (e: Exception) {
                LogManager.e(TAG, "设置对话ID失败", e)
                showError("设置对话ID失败: ${e.message}")
            }
        }
    }

    /**
     * 设置对话ID并处理传入的input_prompt
     */
    fun setConversationIdAndHandlePrompt(conversationId: String, inputPrompt: String) {
        safeLaunch {
            try {
                // 将对话ID存储到DataStoreRepository中
                dataStoreRepository.setConversionID(conversationId)
                updateState { it.copy(message = "设置对话ID: $conversationId") }
                LogManager.d(TAG, "对话ID设置成功: $conversationId")
                
                // 检查是否有input_prompt需要发送
                if (!inputPrompt.isNullOrBlank()) {
                    LogManager.d(TAG, "检测到input_prompt，准备自动发送: $inputPrompt")
                    // 等待一小段时间确保对话ID已保存，然后发送input_prompt
                    delay(300)
                    sendMessage(inputPrompt)
                    LogManager.d(TAG, "input_prompt发送成功")
                } else {
                    LogManager.d(TAG, "未检测到input_prompt，跳过自动发送")
                }
            } catch (e: Exception) {
                LogManager.e(TAG, "设置对话ID并处理提示词失败", e)
                showError("设置对话ID失败: ${e.message}")
            }
        }
    }

    /**
     * 处理input_prompt
     */
    fun handleInputPrompt(inputPrompt: String) {
        safeLaunch {
            LogManager.d(TAG, "检测到input_prompt，自动填入并发送: $inputPrompt")
            // 等待一小段时间确保UI已准备好
            delay(500)
            sendMessage(inputPrompt)
            LogManager.d(TAG, "input_prompt发送成功")
        }
    }

}
