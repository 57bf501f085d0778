/*
 * Drives the AI chat screen: it loads init data, history and the conversation list from
 * ChatRepository into UiState flows, keeps the conversation ID in DataStoreRepository, and sends
 * and receives live replies through ChatWebSocketManager. Streamed chunks are gathered per message
 * ID in _streamingMessages and reparsed on every chunk for reply options. When a reply finishes,
 * or after 30 seconds without a chunk, it becomes a ChatHistoryItem in _userMessages, with its
 * thinking text and options kept in side maps under that ID. History items get the same keyword
 * split into the same maps. The WebSocket collectors start only from a valid login check or
 * onLoginSuccess, and plan details are fetched per ai_reqid into a cache and an
 * insufficient-balance set.
 */
package com.evdanex.roadtravel.ui.activities.aichat

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository
import com.evdanex.roadtravel.basiclibrary.datastore.model.CommonPreferenceKeys
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.base.BaseViewModel
import com.evdanex.roadtravel.basiclibrary.mvvm.extensions.launchWithUiState
import com.evdanex.roadtravel.basiclibrary.mvvm.extensions.safeLaunch
import com.evdanex.roadtravel.basiclibrary.mvvm.state.Resource
import com.evdanex.roadtravel.basiclibrary.mvvm.state.UiState
import com.evdanex.roadtravel.basiclibrary.network.NetworkManager
import com.evdanex.roadtravel.basiclibrary.network.models.ApiException
import com.evdanex.roadtravel.ui.activities.aichat.models.ChatHistoryData
import com.evdanex.roadtravel.ui.activities.aichat.models.ChatHistoryItem
import com.evdanex.roadtravel.ui.activities.aichat.models.ChatListData
import com.evdanex.roadtravel.ui.activities.aichat.models.ChatWebSocketData
import com.evdanex.roadtravel.ui.activities.aichat.models.ChatWebSocketResponse
import com.evdanex.roadtravel.ui.activities.aichat.models.EnhancedWebSocketHandler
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
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * AI聊天页面ViewModel
 * 负责管理AI聊天相关的业务逻辑和状态
 */

class AIChatViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val chatRepository: ChatRepository
) : BaseViewModel<AIChatUiState>() {

    companion object {
        /**
         * Some methods log with the literal "AIChatViewModel" instead of TAG; both give the same
         * tag.
         */
        private const val TAG = "AIChatViewModel"
    }

    /**
     * Shared store that holds the conversation ID and the login values read by
     * checkLoginStatusAndConnectWebSocket and watched by monitorLoginStatus.
     */
    internal val dataStoreRepository = DataStoreRepository.getInstance()
    /**
     * Obtained through getInstance rather than built here. connectionState, messageFlow,
     * errorFlow, connect, sendMessage and disconnect all go through it, and onCleared calls
     * destroy on it.
     */
    private val webSocketManager = ChatWebSocketManager.getInstance(context)

    // 最后一次发送消息的参数
    private var lastMessageParams: SendMessageParams? = null
    // 流式超时监控Job
    private var streamingTimeoutJob: Job? = null
    // 对话ID监听Job，重新初始化时取消上一个
    private var chatInitJob: Job? = null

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
     * Written only by loadInitChatData through launchWithUiState; refreshChatData reloads it
     * without touching history or the list.
     */
    val initChatState: StateFlow<UiState<InitChatData>> = _initChatState.asStateFlow()

    // 聊天记录状态
    private val _chatHistoryState = MutableStateFlow<UiState<ChatHistoryData>>(UiState.Idle)
    /**
     * A Success or Error here lets waitForHistoryLoaded run its callback at once.
     * startNewConversation puts it back to Idle, so the next wait starts a fresh load.
     */
    val chatHistoryState: StateFlow<UiState<ChatHistoryData>> = _chatHistoryState.asStateFlow()

    // 聊天列表状态
    private val _chatListState = MutableStateFlow<UiState<ChatListData>>(UiState.Idle)
    /**
     * Written by loadChatList, which showChatListBottomSheet calls every time the sheet is opened.
     */
    val chatListState: StateFlow<UiState<ChatListData>> = _chatListState.asStateFlow()

    // 底部弹框显示状态
    private val _showChatListBottomSheet = MutableStateFlow(false)
    /**
     * Set true by showChatListBottomSheet. Set false by hideChatListBottomSheet, which
     * selectConversation also calls before switching.
     */
    val showChatListBottomSheet: StateFlow<Boolean> = _showChatListBottomSheet.asStateFlow()

    // 使用 WebSocket 管理器的状态
    val connectionState: StateFlow<ChatConnectionState> = webSocketManager.connectionState

    // 流式消息状态
    private val _streamingMessages =
        MutableStateFlow<Map<String, StreamingMessage>>(mutableMapOf())
    /**
     * Keyed by server messageId. An entry lives here while its reply streams and is removed when
     * convertStreamingMessageToLocal moves it into _userMessages. Every update in this class
     * copies the map with toMutableMap and assigns a new one, so collectors always see a new map
     * value.
     */
    val streamingMessages: StateFlow<Map<String, StreamingMessage>> =
        _streamingMessages.asStateFlow()

    // 当前正在处理的流式消息ID
    private val _currentStreamingMessageId = MutableStateFlow<String?>(null)
    /**
     * Set on every chunk by handleStreamingMessage to that chunk's message. It is the only message
     * finishStreaming converts; finishStreaming and clearStreamingMessages reset it to null.
     */
    val currentStreamingMessageId: StateFlow<String?> = _currentStreamingMessageId.asStateFlow()

    // 消息接收计数器
    private var messageReceiveCounter = AtomicLong(0)

    // 思考阶段状态
    private val _isThinkingPhase = MutableStateFlow(true)
    /**
     * Stays true until handleNodeStartedEnhanced sees a matching node title. resetThinkingPhase,
     * which runs on each send, and clearLocalChatData set it back to true, so the switch happens
     * at most once per sent message.
     */
    val isThinkingPhase: StateFlow<Boolean> = _isThinkingPhase.asStateFlow()

    // 思考内容展开状态
    private val _thinkingContentExpanded = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    /**
     * A missing key counts as collapsed. resetThinkingPhase empties the whole map on every send.
     */
    val thinkingContentExpanded: StateFlow<Map<String, Boolean>> = _thinkingContentExpanded.asStateFlow()

    // 存储 local_message_id 到 ThinkingData 的映射
    private val _localMessageThinkingData = MutableStateFlow<Map<String, ThinkingData>>(emptyMap())
    /**
     * Live replies are keyed by server messageId and history items by requestId. A converted live
     * reply gets requestId = messageId, so the UI can look up both kinds by the item's requestId.
     */
    val localMessageThinkingData: StateFlow<Map<String, ThinkingData>> = _localMessageThinkingData.asStateFlow()

    // 存储 local_message_id 到 reply_options 列表的映射
    private val _localMessageReplyOptions = MutableStateFlow<Map<String, List<ReplyOption>>>(emptyMap())
    /**
     * Filled only from the replyOptions that parseStreamingOptions attached to a streamed message,
     * at the moment convertStreamingMessageToLocal runs.
     */
    val localMessageReplyOptions: StateFlow<Map<String, List<ReplyOption>>> = _localMessageReplyOptions.asStateFlow()

    // 行程规划消息的 ID 集合
    private val _itineraryMessageIds = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Holds messageIds marked by handleYjFinishEvent and requestIds marked by
     * processHistoryMessages.
     */
    val itineraryMessageIds: StateFlow<Set<String>> = _itineraryMessageIds.asStateFlow()
    // 请求ID -> ai_req_id 的映射
    private val _itineraryAiReqIdByRequestId = MutableStateFlow<Map<String, String>>(emptyMap())
    /**
     * Live entries are keyed by messageId. History entries map each requestId to itself, because a
     * history requestId is also its ai_reqid.
     */
    val itineraryAiReqIdByRequestId: StateFlow<Map<String, String>> = _itineraryAiReqIdByRequestId.asStateFlow()
    // 按 ai_req_id 存储规划详情（ai_req_id -> PlanDetailData）
    private val _planDetailByAiReqId = MutableStateFlow<Map<String, PlanDetailData>>(emptyMap())
    /**
     * Written by fetchItineraryDetail, collectPlan and unCollectPlan. unCollectPlan also searches
     * it by planId to find which ai_req_id to refresh.
     */
    val planDetailByAiReqId: StateFlow<Map<String, PlanDetailData>> = _planDetailByAiReqId.asStateFlow()

    // 存储因余额不足导致失败的 ai_req_id 集合
    private val _insufficientBalanceAiReqIds = MutableStateFlow<Set<String>>(emptySet())
    /**
     * An ID leaves this set only when a later fetchItineraryDetail caches a detail for it.
     * clearLocalChatData does not touch it.
     */
    val insufficientBalanceAiReqIds: StateFlow<Set<String>> = _insufficientBalanceAiReqIds.asStateFlow()

    // 存储历史消息ID到处理后内容的映射
    // 键：messageId，值：处理后的内容
    private val _processedHistoryContent = MutableStateFlow<Map<String, String>>(emptyMap())
    /**
     * Holds only history items whose split text differs from the raw content. A missing key means
     * the raw content already equals the split result.
     */
    val processedHistoryContent: StateFlow<Map<String, String>> = _processedHistoryContent.asStateFlow()

    // 流式状态
    internal val _isStreaming = MutableStateFlow(false)
    /**
     * Reset to false by finishStreaming, stopStreaming, clearStreamingMessages and the error
     * handlers. sendChatMessage refuses to send while it is true, and the streaming timeout acts
     * only if it is still true.
     */
    val isStreaming: StateFlow<Boolean> = _isStreaming.asStateFlow()

    // 思考中状态
    internal val _isThinking = MutableStateFlow(false)
    /**
     * Set true by sendChatMessage before the connection check. It goes back to false on each
     * failed return there, on a send exception, and in the stop, clear and error-handling paths.
     */
    val isThinking: StateFlow<Boolean> = _isThinking.asStateFlow()

    // 用户消息列表
    internal val _userMessages = MutableStateFlow<List<ChatHistoryItem>>(emptyList())
    /**
     * Holds the user's own messages and the assistant replies converted from streams, in the order
     * they were added. Loaded history stays in chatHistoryState and is not copied here.
     */
    val userMessages: StateFlow<List<ChatHistoryItem>> = _userMessages.asStateFlow()

    // 是否已处理过登录错误
    internal val hasHandledLoginError = AtomicBoolean(false)

    // 消息流和错误流的监听是否已启动
    private val webSocketCollectorsStarted = AtomicBoolean(false)

    /**
     * Starting value of the BaseViewModel state that updateState later copies with new message or
     * error text.
     */
    override fun createInitialState() = AIChatUiState()

    /**
     * Both startup steps launch their own coroutines, so the login check and the login-status
     * watcher run concurrently from construction on.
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
        // Cancelling first keeps only one conversationId collector alive when startup and later
        // onLoginSuccess both call this.
        chatInitJob?.cancel()
        // Collecting a StateFlow never completes normally, so this job runs until it is cancelled
        // here or the scope ends. The collector comes from initializeChatCollector.
        chatInitJob = safeLaunch {
            updateState { copy(message = "初始化聊天中...") }

            // 检查是否已有对话ID，从DataStoreRepository获取
            conversationId.collect(initializeChatCollector())
        }
    }

    /**
     * 设置对话ID
     */
    fun setConversationId(conversationId: String) {
        // The store write runs in a new coroutine, so the caller continues before it is saved.
        // getCurrentConversationId can still return the old ID right after this call.
        safeLaunch {
            try {
                // 将对话ID存储到DataStoreRepository中
                dataStoreRepository.setConversionID(conversationId)
                updateState { copy(message = "设置对话ID: $conversationId") }
                LogManager.d(TAG, "对话ID设置成功: $conversationId")
            } catch (e: Exception) {
                LogManager.e(TAG, "设置对话ID失败", e)
                showError("设置对话ID失败: ${e.message}")
            }
        }
    }

    /**
     * 处理input_prompt
     */
    fun handleInputPrompt(inputPrompt: String) {
        // Hands the prompt to handleInputPromptBlock in a separate coroutine and returns at once.
        safeLaunch {
            handleInputPromptBlock(inputPrompt)
        }
    }

    /**
     * Runs onLoaded whether loading succeeds, fails or throws. A state already at Success or Error
     * runs it at once. Any other state starts loadChatHistory for the given ID and suspends until
     * the filtered history state emits.
     */
    internal fun waitForHistoryLoaded(conversationId: String, onLoaded: () -> Unit) {
        safeLaunch {
            // 检查当前历史加载状态
            val currentState = _chatHistoryState.value

            when (currentState) {
                is UiState.Success -> {
                    LogManager.d("AIChatViewModel", "历史消息已加载完成，直接执行回调")
                    onLoaded()
                }

                is UiState.Error -> {
                    LogManager.e("AIChatViewModel", "历史消息加载失败，仍然执行回调: ${currentState.message}")
                    onLoaded() // 即使历史加载失败也执行回调
                }

                else -> {
                    LogManager.d("AIChatViewModel", "需要等待历史消息加载，当前状态: $currentState")

                    // Called for every non-final state, Loading included, so a load already in
                    // flight gets a second request for the same ID.
                    loadChatHistory(conversationId)

                    try {
                        // 等待加载结束（成功或失败）
                        val finalState = HistoryLoadedFilter(_chatHistoryState).first()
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

                        // Runs after both final states, so the caller continues even when history
                        // could not be loaded.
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

    /**
     * Stores an empty ID through setConversationId only. Unlike startNewConversation it leaves
     * local messages, the history state and the connection as they are.
     */
    fun generateNewConversationId() {
        setConversationId("")
    }

    /**
     * Reads the stateIn value. That value starts as "" and, under WhileSubscribed(5000), follows
     * the store only while something collects conversationId, such as the job started by
     * initializeChat. sendChatMessage sends this ID.
     */
    fun getCurrentConversationId(): String {
        return conversationId.value
    }

    /**
     * Maps the repository Resource onto launchWithUiState's contract: return the data to succeed,
     * throw to fail. A Loading result without data is turned into a failure with its own message.
     */
    internal fun loadInitChatData() {
        launchWithUiState(
            uiState = _initChatState,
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
        // Same Resource mapping as loadInitChatData. On success processHistoryMessages runs before
        // the data is returned, so the side maps are filled and itinerary fetches are launched by
        // the time launchWithUiState gets the result.
        launchWithUiState(
            uiState = _chatHistoryState,
            loadingMessage = "加载聊天历史..."
        ) {
            // Uses the ID passed in, not the stored one, so callers do not have to wait for
            // setConversationId to finish.
            when (val result = chatRepository.getChatHistory(conversationId)) {
                is Resource.Success -> {
                    val data = result.data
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
        // Reloads init data only; chat history and the conversation list are left alone.
        loadInitChatData()
    }

    // ==================== 用户交互方法 ====================

    /**
     * 处理新对话按钮点击：创建新对话
     */
    fun handleNewConversation() {
        // startNewConversation launches its own coroutine, so this outer launch only logs and
        // hands off.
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
            // The flag is raised before loading starts, so the sheet can show chatListState while
            // it is loading.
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
        // Order matters. Local data is cleared before the new history load, so
        // processHistoryMessages rebuilds the side maps from empty. contextId is passed straight
        // to loadChatHistory because setConversationId stores it in a separate coroutine.
        safeLaunch {
            LogManager.d("AIChatViewModel", "选择对话: $title, contextId: $contextId")
            hideChatListBottomSheet()
            clearLocalChatData()
            setConversationId(contextId)
            loadChatHistory(contextId)
        }
    }

    /**
     * 清除本地聊天数据
     */
    internal fun clearLocalChatData() {
        // Resets only per-conversation view data. The insufficient-balance set, the current
        // streaming ID, the receive counter, the saved resend parameters, the streaming timeout
        // job and the chat history state keep their values.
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

        // The thinking phase returns to true so the next matching NODE_STARTED title can switch it
        // again.
        _isStreaming.value = false
        _isThinking.value = false
        _isThinkingPhase.value = true

        LogManager.d("AIChatViewModel", "本地聊天数据清除完成")
    }

    /**
     * 加载对话列表
     */
    fun loadChatList() {
        // Same Resource-to-launchWithUiState mapping as the other loaders. Success also logs how
        // many conversations came back.
        launchWithUiState(
            uiState = _chatListState,
            loadingMessage = "加载对话列表..."
        ) {
            val result = chatRepository.getChatList()
            when (result) {
                is Resource.Success -> {
                    LogManager.d("AIChatViewModel", "对话列表加载成功，共 ${result.data.list.size} 个对话")
                    result.data
                }
                is Resource.Error -> {
                    LogManager.e("AIChatViewModel", "对话列表加载失败: ${result.message}")
                    throw Exception(result.message)
                }
                is Resource.Loading -> {
                    result.data ?: throw Exception("数据加载中")
                }
            }
        }
    }
    
    /**
     * 处理用户登录状态变化
     */
    fun handleUserLogin() {
        // Only records a state message and shows a toast; this method does not navigate anywhere
        // itself.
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
        // An empty stored ID gives the "no active conversation" text; any other value is shown as
        // it is.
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
        // Reads login state once. It sets up the conversation collector, the WebSocket collectors
        // and the connection only when both login values are present.
        safeLaunch {
            try {
                val isLoggedIn = dataStoreRepository.isLoggedIn()
                val hasOpenId = dataStoreRepository.getWeChatOpenId().isNotEmpty()
                // Login counts as valid only when the stored logged-in flag is set and the WeChat
                // open ID is non-empty.
                val isLoginValid = isLoggedIn && hasOpenId
                
                LogManager.d("AIChatViewModel", "检查登录状态: isLoggedIn=$isLoggedIn, hasOpenId=$hasOpenId, hasValidLogin=$isLoginValid")
                
                if (isLoginValid) {
                    LogManager.d("AIChatViewModel", "用户已登录，建立WebSocket连接")
                    
                    // 用户已登录，初始化对话和WebSocket
                    initializeChat()
                    // The conversation ID collector and the message and error collectors are
                    // launched before connectWebSocket asks the manager to connect.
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
                // This path connects without calling initializeWebSocket. The message and error
                // collectors start only from a valid login check or onLoginSuccess.
                connectWebSocket()
            }
        }
    }
    
    /**
     * 登录成功后的处理
     */
    fun onLoginSuccess() {
        // Re-runs the startup steps after login, with a short pause first. initializeChat replaces
        // the old conversation collector, and initializeWebSocket does nothing after its first
        // run.
        safeLaunch {
            try {
                LogManager.d("AIChatViewModel", "处理登录成功事件，重新建立WebSocket连接")
                
                // 重置登录错误处理标志
                hasHandledLoginError.set(false)
                // With the flag cleared, the next login-required error is handled again instead of
                // only being logged.
                LogManager.d("AIChatViewModel", "已重置登录错误处理标志")
                
                // 短暂延迟后再重新建立连接
                delay(200)
                
                // 重新初始化对话和WebSocket
                initializeChat()
                // The message and error collectors are started only once, so repeated calls do
                // not add more of them.
                initializeWebSocket()
                
                // 建立WebSocket连接
                connectWebSocket()
                
                // Runs after connectWebSocket has only launched the connect, so this message does
                // not mean the connection is already up.
                updateState { copy(message = "登录成功，已重新建立连接") }
                LogManager.d("AIChatViewModel", "登录成功处理完成")
            } catch (e: Exception) {
                LogManager.e("AIChatViewModel", "处理登录成功事件失败", e)
                // 出错时只记录错误
            }
        }
    }

    /**
     * 初始化WebSocket
     */
    private fun initializeWebSocket() {
        // compareAndSet lets only the first call through, so each of the two flows gets one
        // collector for the ViewModel's lifetime no matter how often login succeeds.
        if (!webSocketCollectorsStarted.compareAndSet(false, true)) return
        // 监听消息流
        safeLaunch {
            webSocketManager.messageFlow.collect(webSocketResponseCollector())
        }
        
        // 监听错误流
        safeLaunch {
            webSocketManager.errorFlow.collect(webSocketErrorCollector())
        }
    }

    /**
     * 发送聊天消息
     * @param text 消息内容
     * @param chatType 会话类型
     * @param sceneId 场景ID
     * @param hotelId 酒店ID
     * @param planId 计划ID
     * @param url 页面URL
     * @param force 强制发送
     * @param addUserMessage 是否添加用户消息到列表（默认true，重发时为false）
     */
    fun sendChatMessage(
        text: String,
        chatType: String = "",
        sceneId: Int = 0,
        hotelId: Int = 0,
        planId: Int = 0,
        url: String = "",
        force: Int = 0,
        addUserMessage: Boolean = true
    ) {
        safeLaunch {
            try {
                // 保存消息参数用于重发
                lastMessageParams = SendMessageParams(text, chatType, sceneId, hotelId, planId, url, force)

                // lastMessageParams was saved just above, before the streaming check. Even a send
                // refused because a reply is streaming becomes what resendLastMessage repeats, and
                // the addUserMessage choice is not saved with it.
                updateState { copy(message = "发送消息: $text") }
                LogManager.d("AIChatViewModel", "准备发送聊天消息: $text, 当前连接状态: ${connectionState.value}")

                // 检查是否正在流式输出
                if (_isStreaming.value) {
                    LogManager.w("AIChatViewModel", "正在流式输出中，无法发送新消息")
                    showError("请等待当前回复完成")
                    return@safeLaunch
                }

                // 首先添加用户消息到列表（仅在非重发时）
                if (addUserMessage) {
                    // Resends pass false here, so the user's bubble appears only once per original
                    // send.
                    addUserMessage(text)
                    LogManager.d("AIChatViewModel", "添加用户消息到列表: $text")
                } else {
                    LogManager.d("AIChatViewModel", "跳过添加用户消息（重发模式）: $text")
                }

                // 重置思考阶段
                resetThinkingPhase()

                // 设置思考状态
                _isThinking.value = true
                // This is set after resetThinkingPhase, so the thinking indicator and a fresh
                // thinking phase start together for this message.
                LogManager.d("AIChatViewModel", "开始思考状态")

                // 检查和重新建立连接
                if (connectionState.value != ChatConnectionState.CONNECTED) {
                    // While CONNECTING, the attempt already under way is awaited; any other
                    // disconnected state triggers a new connect.
                    LogManager.d("AIChatViewModel", "WebSocket未连接，开始重新连接...")
                    // 正在连接时等待这次连接，重新连接会关掉它
                    if (connectionState.value != ChatConnectionState.CONNECTING) webSocketManager.connect()

                    // 等待连接建立
                    var retryCount = 0
                    // retryCount counts milliseconds: each pass waits 100 ms and adds 100. A limit
                    // of 5000 allows at most 50 checks, about five seconds plus scheduling delay.
                    val maxRetries = 5000
                    while (connectionState.value != ChatConnectionState.CONNECTED && retryCount < maxRetries) {
                        delay(100)
                        retryCount += 100
                    }

                    if (connectionState.value != ChatConnectionState.CONNECTED) {
                        LogManager.e("AIChatViewModel", "重新连接失败，当前状态: ${connectionState.value}")
                        // Thinking is cleared on failure, but the user message added above stays
                        // in the list.
                        _isThinking.value = false
                        showError("连接失败，请检查网络后重试")
                        return@safeLaunch
                    } else {
                        LogManager.d("AIChatViewModel", "WebSocket重新连接成功")
                    }
                }

                // 发送消息
                val uuid = getCurrentConversationId()
                // The ID is read from the stateIn value at send time, so an ID written moments
                // earlier by setConversationId may not be picked up yet.
                LogManager.d("AIChatViewModel", "使用对话ID: $uuid")
                webSocketManager.sendMessage(text, uuid, chatType, sceneId, hotelId, planId, url, force)
                LogManager.d("AIChatViewModel", "聊天消息发送完成: $text")

            } catch (e: Exception) {
                LogManager.e("AIChatViewModel", "发送聊天消息失败", e)
                // Any exception from connecting or sending ends up here: the thinking indicator
                // goes off and the error text is shown.
                _isThinking.value = false
                showError("发送消息失败: ${e.message}")
            }
        }
    }

    /**
     * 连接WebSocket
     */
    fun connectWebSocket() {
        // connect runs in a new coroutine, so a caller that polls connectionState right after this
        // may still see the previous state.
        safeLaunch {
            webSocketManager.connect()
        }
    }

    /**
     * 重发上次的消息
     */
    fun resendLastMessage() {
        // Repeats the saved text and parameters with addUserMessage = false, so the user's message
        // is not added twice. With nothing saved yet, only a warning is logged.
        val params = lastMessageParams
        if (params != null) {
            LogManager.d("AIChatViewModel", "重发上一条消息: ${params.text}")
            sendChatMessage(
                text = params.text,
                chatType = params.chatType,
                sceneId = params.sceneId,
                hotelId = params.hotelId,
                planId = params.planId,
                url = params.url,
                force = params.force,
                addUserMessage = false  // 重发时不添加用户消息
            )
        } else {
            LogManager.w("AIChatViewModel", "没有保存的消息可以重发")
        }
    }

    /**
     * 重新连接WebSocket并重发上次的消息
     */
    fun reconnectAndResendLastMessage() {
        // Connects, waits for CONNECTED, pauses a little longer and then resends; on timeout it
        // shows an error and does not resend.
        safeLaunch {
            try {
                LogManager.d("AIChatViewModel", "绑定手机号成功，开始重建WebSocket连接并重发上一条消息")

                // 连接WebSocket
                connectWebSocket()

                // 等待连接建立
                var retryCount = 0
                // Same millisecond counter as in sendChatMessage: at most 30 checks of 100 ms,
                // about three seconds.
                val maxRetries = 3000 // 最多等待3秒
                while (connectionState.value != ChatConnectionState.CONNECTED && retryCount < maxRetries) {
                    delay(100)
                    retryCount += 100
                }

                if (connectionState.value == ChatConnectionState.CONNECTED) {
                    LogManager.d("AIChatViewModel", "WebSocket重新连接成功，准备重发上一条消息")
                    delay(500) // 额外等待500ms确保连接稳定
                    // resendLastMessage goes through sendChatMessage. That method checks the
                    // connection again and can wait up to five more seconds if it dropped in
                    // between.
                    resendLastMessage()
                } else {
                    LogManager.e("AIChatViewModel", "WebSocket重新连接失败，当前状态: ${connectionState.value}")
                    showError("重新连接失败，请手动重试")
                }
            } catch (e: Exception) {
                LogManager.e("AIChatViewModel", "重建连接并重发消息失败", e)
                showError("重新连接失败: ${e.message}")
            }
        }
    }

    /**
     * 断开WebSocket
     */
    fun disconnectWebSocket() {
        // Disconnects in a separate coroutine, so the state change may arrive after this call
        // returns.
        safeLaunch {
            webSocketManager.disconnect()
        }
    }

    /**
     * 处理WebSocket需要登录错误(900000)
     * 确保同一会话/同一操作中不重复跳转登录
     * @param message 错误消息
     */
    internal fun handleLoginRequiredError(message: String) {
        // 使用原子操作确保只处理一次
        if (hasHandledLoginError.compareAndSet(false, true)) {
            // Only the first call after a reset gets here. onLoginSuccess and startNewConversation
            // clear the flag, and any later login-required errors before that are only logged.
            LogManager.w("AIChatViewModel", "WebSocket收到需要登录错误(900000): $message，断开连接避免重复跳转")

            safeLaunch {
                try {
                    // 断开WebSocket连接
                    disconnectWebSocket()

                    // 重置所有状态标志，防止消息继续处理
                    _isThinking.value = false
                    // Both indicators are cleared so the UI stops showing an active reply once the
                    // socket is closed.
                    _isStreaming.value = false

                    // 更新UI状态，提示用户需要重新登录
                    updateState {
                        copy(
                            error = "需要登录，已断开连接"
                        )
                    }

                    // 显示错误提示
                    showError("登录状态已过期，请重新登录")

                    LogManager.d("AIChatViewModel", "WebSocket已断开，登录错误处理完成")

                } catch (e: Exception) {
                    LogManager.e("AIChatViewModel", "处理登录错误时发生异常", e)
                }
            }
        } else {
            LogManager.d("AIChatViewModel", "登录错误已处理过，跳过重复处理")
        }
    }

    /**
     * 处理当前会话过期错误（900018）
     * 自动开始新对话并提示用户
     */
    internal fun handleSessionExpiredError(message: String) {
        // Unlike the login and bind-phone handlers, this keeps the connection and replaces the
        // conversation through startNewConversation.
        LogManager.w("AIChatViewModel", "WebSocket收到会话过期错误(900018): $message，自动开始新对话")

        safeLaunch {
            try {
                // 停止当前的思考和流式输出状态
                _isThinking.value = false
                // Indicators are cleared first so the expired reply stops showing as active before
                // the new conversation starts.
                _isStreaming.value = false

                // 显示提示信息
                showToast("会话已过期，已为您开启新的对话")

                // 开始新对话
                startNewConversation()

                // startNewConversation launches its own coroutine, so this log can appear before
                // the new conversation is set up.
                LogManager.d("AIChatViewModel", "会话过期处理完成，已开始新对话")

            } catch (e: Exception) {
                LogManager.e("AIChatViewModel", "处理会话过期错误时发生异常", e)
                // 即使处理过程中出现异常，也要显示错误提示
                showError("会话过期处理失败: ${e.message}")
            }
        }
    }

    /**
     * 处理需要绑定手机号的错误（900022）
     * 断开WebSocket连接并弹出绑定手机号弹窗
     */
    internal fun handleBindPhoneRequiredError(message: String) {
        // Closes the socket, clears the reply indicators, sets the state error, and posts a
        // bind-phone dialog event; reconnectAndResendLastMessage is the path back afterwards.
        LogManager.w("AIChatViewModel", "WebSocket收到需要绑定手机号错误(900022): $message，断开连接并弹出绑定手机号弹窗")

        safeLaunch {
            try {
                // 断开WebSocket连接
                disconnectWebSocket()

                // 停止当前的思考和流式输出状态
                _isThinking.value = false
                _isStreaming.value = false

                // 更新UI状态
                updateState { copy(
                    error = "需要绑定手机号，已断开连接"
                ) }

                // 发送弹窗事件
                val dialogMessage = message.ifEmpty { "对话需要绑定手机号" }
                // An empty server message falls back to the default reason text above. The event
                // goes to AppEventBus.sendEvent, and its result is only logged.
                val event = com.evdanex.roadtravel.common.events.AppEvent.ShowBindPhoneDialog(
                    reason = dialogMessage,
                    source = "ChatWebSocket"
                )
                LogManager.d("AIChatViewModel", "准备发送绑定手机号弹窗事件: $event")
                val sendResult = com.evdanex.roadtravel.common.events.AppEventBus.sendEvent(event)
                LogManager.d("AIChatViewModel", "绑定手机号弹窗事件发送结果: $sendResult")

                LogManager.d("AIChatViewModel", "绑定手机号错误处理完成，已发送弹窗事件")

            } catch (e: Exception) {
                LogManager.e("AIChatViewModel", "处理绑定手机号错误时发生异常", e)
                // 即使处理过程中出现异常，也要显示错误提示
                showError("绑定手机号处理失败: ${e.message}")
            }
        }
    }

    /**
     * 处理WebSocket响应数据
     */
    internal fun handleWebSocketResponse(response: ChatWebSocketResponse) {
        // Each response gets its own coroutine, so the processing in handleWebSocketResponseBlock
        // for one response does not block the collector.
        safeLaunch { handleWebSocketResponseBlock(response) }
    }

    /**
     * 收藏行程
     */
    fun collectPlan(aiReqid: String) {
        safeLaunch {
            try {
                // After the collect call, the detail is fetched again with the same arguments
                // fetchItineraryDetail uses, and the cache entry for aiReqid is replaced. A
                // response without data leaves the cache as it was, and failures are only logged.
                val apiService = NetworkManager.getApiService(context)
                // 调用收藏接口
                apiService.collectPlan(aiReqid)
                
                // 重新获取详情以刷新状态
                val detailResp = apiService.getPlanDetail(0, aiReqid, 1)
                detailResp.data?.let { detailData ->
                    val currentMap = _planDetailByAiReqId.value.toMutableMap()
                    currentMap[aiReqid] = detailData
                    _planDetailByAiReqId.value = currentMap
                }
            } catch (e: Exception) {
                LogManager.e("AIChatViewModel", "收藏行程失败: $aiReqid", e)
            }
        }
    }

    /**
     * 取消收藏行程
     */
    fun unCollectPlan(planId: Int) {
        safeLaunch {
            try {
                val apiService = NetworkManager.getApiService(context)
                // 调用取消收藏接口
                apiService.unCollectPlan(planId)
                
                // 如果我们有缓存的详情（通过 aiReqId 索引），我们需要更新它
                // 但这里只有 planId，我们需要找到对应的 aiReqId
                // 遍历缓存 Map 找到 planId 匹配的 entry
                val currentList = _planDetailByAiReqId.value
                // find returns the first cached entry whose planId matches. With no match the
                // unfavourite call still goes out, but no detail is refreshed.
                val targetEntry = currentList.entries.find { it.value.planId == planId }
                val aiReqId = targetEntry?.key

                if (aiReqId != null) {
                    // 重新获取详情以刷新状态
                    val detailResp = apiService.getPlanDetail(0, aiReqId, 1)
                    detailResp.data?.let { detailData ->
                        val currentMap = _planDetailByAiReqId.value.toMutableMap()
                        currentMap[aiReqId] = detailData
                        _planDetailByAiReqId.value = currentMap
                    }
                }
            } catch (e: Exception) {
                LogManager.e("AIChatViewModel", "取消收藏失败: planId=$planId", e)
            }
        }
    }

    /**
     * 根据 ai_reqid 异步拉取行程详情。
     * - 非余额不足且有数据：缓存 [PlanDetailData]；
     * - code == 900021 或 integralCostState == 2：余额不足，将 [aiReqid] 记入 [_insufficientBalanceAiReqIds]。
     */
    fun fetchItineraryDetail(aiReqid: String) {
        // Handles three outcomes. Data without the balance markers is cached and the ID is removed
        // from the insufficient set. Either marker adds the ID to that set. A response with
        // neither markers nor data changes nothing.
        safeLaunch {
            try {
                val response = NetworkManager
                    .getApiService(context)
                    .getPlanDetail(0, aiReqid, 1)
                // Either condition alone is enough. With the response code matching, the data may
                // be null and the ID is still treated as insufficient.
                val insufficient = response.code == 900021 ||
                    response.data?.integralCostState == 2
                if (!insufficient) {
                    val planData = response.data
                    if (planData != null) {
                        val current = _planDetailByAiReqId.value.toMutableMap()
                        current[aiReqid] = planData
                        _planDetailByAiReqId.value = current
                        LogManager.d(
                            TAG,
                            "fetchItineraryDetail: 缓存成功 ai_reqid=$aiReqid, planId=${planData.planId}"
                        )
                        // 缓存成功时清除可能存在的"余额不足"标记
                        val currentInsufficient = _insufficientBalanceAiReqIds.value.toMutableSet()
                        // remove returns true only if the ID was present, so the set is reassigned
                        // only when it actually changes.
                        if (currentInsufficient.remove(aiReqid)) {
                            _insufficientBalanceAiReqIds.value = currentInsufficient
                        }
                    }
                } else {
                    LogManager.d(
                        TAG,
                        "fetchItineraryDetail: 余额不足 ai_reqid=$aiReqid, code=${response.code}, message=${response.message}"
                    )
                    // Adding to a Set means repeated failures for the same ID leave the set
                    // unchanged.
                    _insufficientBalanceAiReqIds.value =
                        _insufficientBalanceAiReqIds.value + aiReqid
                }
            } catch (e: Exception) {
                LogManager.e(TAG, "fetchItineraryDetail 失败: $aiReqid", e)
                // 异常中携带 900021 时同样视为余额不足
                if (e is ApiException &&
                    e.code == 900021
                ) {
                    LogManager.d(
                        TAG,
                        "fetchItineraryDetail: 异常中检测到余额不足 ai_reqid=$aiReqid, code=${e.code}"
                    )
                    // Only an ApiException carrying that code is recorded. Other exceptions are
                    // just logged and leave both the cache and the set unchanged.
                    _insufficientBalanceAiReqIds.value =
                        _insufficientBalanceAiReqIds.value + aiReqid
                }
            }
        }
    }

    /**
     * 处理增强的NODE_STARTED事件
     */
    internal fun handleNodeStartedEnhanced(data: ChatWebSocketData) {
        // Looks for either of two node titles to switch from the thinking phase to real output.
        // Any other or missing title leaves the phase as it is.
        LogManager.d(TAG, "收到NODE_STARTED事件，原始数据: $data")

        // getTitle decides where the title comes from. Both data.data and data.title are logged so
        // it is clear which field it came from.
        val title = EnhancedWebSocketHandler.getTitle(data)
        LogManager.d(TAG, "提取到的标题: $title")
        LogManager.d(TAG, "data.data字段内容: ${data.data}")
        LogManager.d(TAG, "data.title字段内容: ${data.title}")

        // 检查是否是专注标题
        if (title != null && (title.contains("进行初步行程规划") || title.contains("开始输出酒店数据"))) {
            // 只有在还没切换到真实输出阶段时才切换
            if (_isThinkingPhase.value) {
                // saveCurrentThinkingContent runs before the flag flips. Everything streamed so
                // far becomes thinkingContent, and the visible content starts from an empty
                // builder.
                LogManager.d(TAG, "检测到真实输出阶段开始，标题: $title")

                // 保存当前的思考内容
                saveCurrentThinkingContent()

                // 切换到真实输出阶段
                _isThinkingPhase.value = false
                LogManager.d(TAG, "已切换到真实输出阶段")
            }
        }
    }

    /**
     * 保存当前的思考内容
     */
    private fun saveCurrentThinkingContent() {
        // Joins the content of every streaming message in the order ReceiveOrderComparator gives.
        // If it puts message A before B, contents "甲" and "乙" give "甲乙".
        val currentMessages = _streamingMessages.value.toMutableMap()
        val currentContent = currentMessages.values.sortedWith(ReceiveOrderComparator()).map { it.content }.joinToString("")

        // When all contents are empty, nothing is changed and thinkingContent keeps its previous
        // value.
        if (currentContent.isNotEmpty()) {
            // Every message gets the same combined text and the same clientTimestamp, not just its
            // own part.
            val currentTimeMillis = System.currentTimeMillis()
            // 更新所有消息的思考内容字段，并清空当前内容
            currentMessages.forEach { (messageId, message) ->
                val updatedMessage = message.copy(
                    thinkingContent = currentContent,
                    content = StringBuilder(),
                    clientTimestamp = currentTimeMillis
                )
                currentMessages[messageId] = updatedMessage
            }
            _streamingMessages.value = currentMessages
            LogManager.d(TAG, "保存思考内容并清空当前内容，思考内容长度: ${currentContent.length}")
        }
    }


    /**
     * 处理流式消息
     */
    internal fun handleStreamingMessage(data: ChatWebSocketData) {
        // A chunk without messageId or conversationId is dropped before the event check. A null
        // answer is treated as "", so the chunk adds no text but still restarts the timeout.
        val messageId = data.messageId ?: return
        val conversationId = data.conversationId ?: return
        val answer = data.answer ?: ""

        // 只处理真正的流式事件（event="message"）
        if (data.event != "message") return

        // 获取现有消息
        val currentMessages = _streamingMessages.value.toMutableMap()
        val existingMessage = currentMessages[messageId]

        if (existingMessage != null) {
            // 累积内容
            val updatedMessage = existingMessage.appendContent(answer)
            // 在_streamingMessages中解析选项
            val parsedMessage = parseStreamingOptions(updatedMessage)
            // parseStreamingOptions reads the whole accumulated original text on every chunk. Once
            // the reply keyword has appeared, content is rebuilt from scratch each time rather
            // than appended.
            currentMessages[messageId] = parsedMessage
        } else {
            // 创建新的流式消息 - 使用序号而不是时间戳
            val streamingMessage = StreamingMessage(
                messageId = messageId,
                conversationId = conversationId,
                content = StringBuilder(answer),
                originalContent = StringBuilder(answer), // 初始内容也放入缓冲区
                serverTimestamp = data.createdAt, // 保存服务器时间戳
                receiveOrder = messageReceiveCounter.incrementAndGet() // 使用原子计数器获取接收序号
            )
            // content and originalContent start as two separate builders with the same text.
            // incrementAndGet gives 1 to the first new message after clearStreamingMessages resets
            // the counter, 2 to the next, and so on.
            currentMessages[messageId] = parseStreamingOptions(streamingMessage)
            LogManager.d(TAG, "创建新流式消息: $messageId, 服务器时间戳: ${data.createdAt}, 接收顺序: ${streamingMessage.receiveOrder}")
        }

        // 更新状态
        _streamingMessages.value = currentMessages
        // The latest chunk's message becomes the current one. Because the timeout restarts right
        // after, the 30 seconds count from this chunk.
        _currentStreamingMessageId.value = messageId

        // 重置超时计时器
        resetStreamingTimeout()
    }

    /**
     * 处理yj_finish事件：当有 requestId（ai_reqid）且 needMore=false 且 contentType 为空时，
     * 标记该消息为行程item。
     */
    internal fun handleYjFinishEvent(data: ChatWebSocketData) {
        LogManager.e("对话结束事件数据：$data")
        try {
            val messageId = data.messageId
            val aiReqid = data.requestId
            val needMore = data.needMore
            val contentType = data.contentType

            // needMore == false rejects null as well as true, while a null or empty contentType
            // passes. requestId "r1" with needMore false and contentType "" marks the message; any
            // non-empty contentType does not.
            LogManager.d(TAG, "收到 yj_finish: requestId=$aiReqid, needMore=$needMore, contentType=$contentType")

            // 条件：messageId 有效、ai_reqid 非空、needMore=false、contentType 为空
            if (messageId != null && aiReqid != null && needMore == false && contentType.isNullOrEmpty()) {
                // 标记 messageId 为行程item
                val current = _itineraryMessageIds.value.toMutableSet()
                // The set is copied and reassigned so that collectors get a new value; a duplicate
                // messageId leaves it unchanged.
                current.add(messageId)
                _itineraryMessageIds.value = current

                LogManager.d(TAG, "标记为行程item: messageId=$messageId, ai_reqid=$aiReqid")

                // 保存 messageId → ai_reqid 映射
                val aiReqIdMap = _itineraryAiReqIdByRequestId.value.toMutableMap()
                // Keyed by messageId, so the UI finds the ai_reqid of a streamed reply by the
                // message's ID.
                aiReqIdMap[messageId] = aiReqid
                _itineraryAiReqIdByRequestId.value = aiReqIdMap
            }
        } catch (e: Exception) {
            LogManager.e(TAG, "处理 yj_finish 事件失败", e)
        }
    }

    /**
     * 在_streamingMessages中解析选项内容
     * 只处理当前内容，不涉及UI更新
     */
    private fun parseStreamingOptions(streamingMessage: StreamingMessage): StreamingMessage {
        // Splits the full original text at the reply keyword. The nearest non-empty line above the
        // keyword becomes content, the non-empty lines after it become ReplyOption entries, and
        // hasReplyKeyword records that the keyword was found.
        var currentContent = streamingMessage.getOriginalContent()
        LogManager.d(TAG, "parseStreamingOptions - 原始内容: $currentContent")

        if (currentContent.contains("您可以回复")) {
            LogManager.d(TAG, "parseStreamingOptions - 找到【您可以回复】")

            // 找到【您可以回复】关键词
            val replyKeyword = "您可以回复"
            // Lines are split only on "\n"; a trailing "\r" is removed later by trim.
            val lines = currentContent.split("\n")

            var foundReplyKeyword = false
            val replyOptions = mutableListOf<ReplyOption>()
            var replyKeywordLineIndex = -1

            lines.forEachIndexed { index, line ->
                val trimmedLine = line.trim()

                // A trimmed line that contains the keyword anywhere counts as the keyword line.
                // That line itself is never turned into an option.
                if (trimmedLine.contains(replyKeyword)) {
                    LogManager.d(TAG, "parseStreamingOptions - 【您可以回复】在第${index}行")
                    foundReplyKeyword = true
                    // Each keyword line overwrites the index, so with several such lines the last
                    // one sets the cut, while lines between them are still collected as options.
                    replyKeywordLineIndex = index
                } else if (foundReplyKeyword && trimmedLine.isNotEmpty()) {
                    // 去掉开头的列表标记
                    val cleanLine = trimmedLine
                        .removePrefix("-")
                        .removePrefix("•")
                        .removePrefix("*")
                        .removePrefix("1.")
                        .removePrefix("2.")
                        .removePrefix("3.")
                        .removePrefix("4.")
                        .removePrefix("5.")
                        .trim()

                    // The prefixes come off in a fixed order, each at most once. "2. 换条路线" becomes
                    // "换条路线", but "- 1. 去海边" keeps "1. 去海边", because the space left after the dash
                    // blocks the number prefix.
                    if (cleanLine.isNotEmpty() && !cleanLine.startsWith("【您可以回复】")) {
                        replyOptions.add(ReplyOption(cleanLine))
                        LogManager.d(TAG, "parseStreamingOptions - 添加选项: $cleanLine")
                    }
                }
            }

            LogManager.d(TAG, "parseStreamingOptions - 解析结果: foundReplyKeyword=$foundReplyKeyword, replyOptions.size=${replyOptions.size}")

            // 只保留【您可以回复】之前最近的一行非空内容
            var processedContent = currentContent
            // Example: lines ["分析中", "", "已为您规划", "", "您可以回复：", "- 查看详情", "2. 换一条"] put the
            // keyword at index 4. The blank at 3 is skipped, giving content "已为您规划" and options
            // "查看详情" and "换一条".
            if (replyKeywordLineIndex != -1) {
                // 从【您可以回复】所在行往上跳过空行
                var lineBeforeReplyKeyword = replyKeywordLineIndex - 1
                while (lineBeforeReplyKeyword >= 0 && lines[lineBeforeReplyKeyword].trim().isEmpty()) {
                    lineBeforeReplyKeyword--
                }
                // With no non-empty line above the keyword, the visible content becomes "" and
                // only the options remain.
                processedContent = if (lineBeforeReplyKeyword >= 0) {
                    lines[lineBeforeReplyKeyword].trim()
                } else {
                    ""
                }
            }
            LogManager.d(TAG, "parseStreamingOptions - 隐藏后内容: $processedContent")

            // 在_streamingMessages中保存处理后的内容
            return streamingMessage.copy(
                content = StringBuilder(processedContent),
                replyOptions = replyOptions,
                hasReplyKeyword = foundReplyKeyword
            )
        } else {
            LogManager.d(TAG, "parseStreamingOptions - 未找到【您可以回复】")
        }

        // Without the keyword the message comes back as it was, so its content keeps the raw
        // accumulated text.
        return streamingMessage
    }

    /**
     * 重置流式输出超时
     */
    private fun resetStreamingTimeout() {
        // Cancelling first means only the latest chunk's timer is left. The 30 seconds count from
        // the last chunk, not from the start of the reply.
        streamingTimeoutJob?.cancel()
        streamingTimeoutJob = viewModelScope.launch {
            delay(30000) // 30秒超时
            // The timer acts only if streaming is still flagged, so after a normal finish or a
            // stop it does nothing.
            if (_isStreaming.value) {
                LogManager.d(TAG, "流式输出超时，自动结束")
                finishStreaming()
            }
        }
    }

    /**
     * 完成流式输出 - 将流式消息转换为本地消息
     */
    internal fun finishStreaming() {
        // Completes the current message and converts it into a local item, then resets the
        // streaming flags and the timer.
        val currentMessageId = _currentStreamingMessageId.value
        if (currentMessageId != null) {
            // 获取最终的流式消息内容
            val currentMessages = _streamingMessages.value.toMutableMap()
            val streamingMessage = currentMessages[currentMessageId]

            LogManager.d("消息是：$streamingMessage")

            // Only the current message is converted; any other entries stay in _streamingMessages.
            if (streamingMessage != null) {
                // 标记消息完成
                val finalMessage = streamingMessage.markComplete()

                // 保存最终消息到_streamingMessages
                currentMessages[currentMessageId] = finalMessage
                _streamingMessages.value = currentMessages

                // 将最终的流式消息转换为本地消息
                convertStreamingMessageToLocal(finalMessage)
            }
        }

        // Flags and the timer are reset even when there was no current message, so a second call
        // only repeats these resets.
        _isStreaming.value = false
        _currentStreamingMessageId.value = null
        streamingTimeoutJob?.cancel()
        streamingTimeoutJob = null

        LogManager.d(TAG, "流式输出完成，消息已转换为本地消息")
    }

    /**
     * Walks history in list order and fills the maps that live replies also use: thinking text,
     * split display text and itinerary marks, all keyed by requestId. It launches one
     * fetchItineraryDetail per qualifying item. Entries are added on top of the existing maps,
     * which is why selectConversation clears them first.
     */
    private fun processHistoryMessages(chatHistoryData: ChatHistoryData) {
        LogManager.d("AIChatViewModel", "开始处理历史记录中的消息，共${chatHistoryData.list.size}条")

        // 按原始顺序遍历所有消息
        chatHistoryData.list.forEach { historyItem ->
            LogManager.d(
                "AIChatViewModel",
                "历史消息数据: role=${historyItem.role}, requestId=${historyItem.requestId}, 内容长度=${historyItem.content.length}"
            )

            // 只处理AI消息（role为assistant或system）
            if ((historyItem.role == "assistant" || historyItem.role == "system") && historyItem.content.isNotEmpty()) {
                // 统一处理：提取思考内容和真实内容
                val processedContent = processHistoryItemContent(historyItem.content)

                // 如果有思考内容，保存到本地思考数据中
                if (processedContent.thinkingContent.isNotEmpty()) {
                    // createdAt is in seconds, and multiplying by the Long 1000L keeps the
                    // millisecond value from overflowing Int: 3,000,000 s gives 3,000,000,000 ms,
                    // above Int.MAX_VALUE. The end time is fixed one second later.
                    val thinkingData = ThinkingData(
                        startTime = historyItem.createdAt * 1000L, // 转换为毫秒
                        endTime = historyItem.createdAt * 1000L + 1000L, // 假设思考时长1秒
                        content = processedContent.thinkingContent
                    )
                    // 将历史消息的思考内容保存到本地数据中
                    _localMessageThinkingData.value = _localMessageThinkingData.value.toMutableMap().apply {
                        // Each item copies the map and reassigns it, so collectors may see several
                        // intermediate values while a long history is processed.
                        put(historyItem.requestId, thinkingData)
                    }
                    LogManager.d("AIChatViewModel", "历史消息${historyItem.requestId}思考内容已保存")
                }

                // 保存处理后的内容
                // 只有当内容不同时才保存（说明进行了提取）
                if (processedContent.realContent != historyItem.content) {
                    // Stored only when the split changed the text. Blank-only text, whose split
                    // returns the input unchanged, gets no entry.
                    _processedHistoryContent.value = _processedHistoryContent.value.toMutableMap().apply {
                        put(historyItem.requestId, processedContent.realContent)
                    }
                    LogManager.d(
                        "AIChatViewModel",
                        "历史消息${historyItem.requestId}真实内容已保存，原长度: ${historyItem.content.length}, 新长度: ${processedContent.realContent.length}"
                    )
                } else {
                    LogManager.d("AIChatViewModel", "历史消息${historyItem.requestId}内容无需处理")
                }

                // 只有当消息的needMore为false且contentType为空字符串时，才请求行程详情
                if (!historyItem.needMore && historyItem.contentType.isEmpty()) {

                    // 将requestId标记为行程消息
                    val requestId = historyItem.requestId
                    // Only assistant or system items with content reach this check, so user
                    // messages are never marked as itineraries.
                    _itineraryMessageIds.value = _itineraryMessageIds.value.toMutableSet().apply {
                        add(requestId)
                    }

                    // 对于历史消息，requestId就是aiReqid
                    val aiReqid = requestId
                    // For history, the key and the value are the same requestId, unlike live
                    // entries keyed by messageId.
                    _itineraryAiReqIdByRequestId.value = _itineraryAiReqIdByRequestId.value.toMutableMap().apply {
                        put(requestId, aiReqid)
                    }

                    // 立即发起行程详情请求
                    fetchItineraryDetail(aiReqid)
                }
            }
        }

        LogManager.d(
            "AIChatViewModel",
            "历史记录消息处理完成，思考数据映射大小: ${_localMessageThinkingData.value.size}, 处理内容映射大小: ${_processedHistoryContent.value.size}"
        )

        // 记录思考数据
        _localMessageThinkingData.value.forEach { (requestId, thinkingData) ->
            LogManager.d("AIChatViewModel", "思考数据: $requestId -> 内容长度=${thinkingData.content.length}")
        }

        // 记录处理内容数据
        _processedHistoryContent.value.forEach { (requestId, content) ->
            LogManager.d("AIChatViewModel", "处理内容: $requestId -> 长度=${content.length}")
        }
    }

    /**
     * 处理历史消息内容，提取思考内容和真实内容
     * 统一使用关键词处理逻辑
     */
    private fun processHistoryItemContent(content: String): ProcessedContent {
        // The reply keyword takes priority: text that contains both keywords always goes through
        // the reply branch.
        val replyKeyword = "您可以回复"
        val planKeyword = "以下是为您规划的行程"

        // 使用indexOf查找关键词位置
        val replyIndex = content.indexOf(replyKeyword)
        val planIndex = content.indexOf(planKeyword)

        return when {
            replyIndex != -1 -> {
                // 包含"您可以回复"关键词
                processReplyKeywordHistoryContent(content, replyIndex)
            }

            planIndex != -1 -> {
                // 包含"以下是为您规划的行程"关键词：思考内容是关键词前面的所有内容，真实内容是包含关键词的后续所有内容
                processPlanKeywordHistoryContent(content, planIndex)
            }

            else -> {
                // 没有关键词：取最后一行非空白行作为真实内容，其他为思考内容
                processLastLineHistoryContent(content)
            }
        }
    }

    /**
     * 处理历史消息中包含"您可以回复"关键词的内容
     * 处理逻辑：
     * - 真实内容：关键词所在行上方的第一行非空白内容
     * - 思考内容：真实内容上方的所有行（过滤掉空字符串）
     */
    private fun processReplyKeywordHistoryContent(content: String, keywordIndex: Int): ProcessedContent {
        // Example: "分析需求\n\n推荐路线A\n您可以回复：\n- 好" gives the keyword line at index 3 and real content
        // "推荐路线A" from index 2. Thinking is the non-empty lines before index 2, "分析需求". The option
        // lines are dropped from the real content.
        val lines = content.split("\n")
        
        // 找到关键词所在行
        val keywordLineIndex = lines.indexOfFirst { it.contains("您可以回复") }
        // Takes the first line containing the keyword, whereas parseStreamingOptions cuts at the
        // last one.
        if (keywordLineIndex == -1) {
            return ProcessedContent("", content)
        }

        // 真实内容：从关键词所在行向上查找第一行非空白内容
        var realLineIndex = -1
        var finalContent = ""
        // Walks upward from the keyword line, trimming each line, and stops at the first non-empty
        // one.
        for (i in keywordLineIndex - 1 downTo 0) {
            val line = lines[i].trim()
            if (line.isNotEmpty()) {
                realLineIndex = i
                finalContent = line
                break
            }
        }

        // 思考内容：真实内容上方的所有行（过滤掉空字符串），未找到真实内容时取关键词所在行上方的所有行
        val thinkingContent = lines.subList(0, if (realLineIndex != -1) realLineIndex else keywordLineIndex)
            .filter { it.trim().isNotEmpty() }
            .joinToString("\n")
            .trim()

        // If no non-empty line is found above the keyword, realContent is "" and thinking covers
        // everything above the keyword line.
        return ProcessedContent(thinkingContent, finalContent)
    }

    /**
     * 处理历史消息中包含"以下是为您规划的行程"关键词的内容
     * 思考内容：关键词前面的所有内容
     * 真实内容：包含关键词的后续所有内容
     */
    private fun processPlanKeywordHistoryContent(content: String, keywordIndex: Int): ProcessedContent {
        // 思考内容：关键词前面的所有内容
        val thinkingContent = content.substring(0, keywordIndex).trim()
        // 真实内容：包含关键词的后续所有内容
        val finalContent = content.substring(keywordIndex).trim()

        // Splits at the keyword's character position: "正在规划...以下是为您规划的行程：第一天" gives thinking
        // "正在规划..." and real content "以下是为您规划的行程：第一天".
        return ProcessedContent(thinkingContent, finalContent)
    }

    /**
     * 处理历史消息中没有关键词的内容
     * 处理逻辑：
     * - 思考内容：最后一行非空白行之前的所有内容
     * - 最后内容：最后一行非空白行
     */
    private fun processLastLineHistoryContent(content: String): ProcessedContent {
        // 分割成行
        val lines = content.split("\n").filter { it.trim().isNotEmpty() }

        // 没有非空白行时保留原内容
        if (lines.isEmpty()) {
            // Blank-only text returns the input as realContent, so processHistoryMessages sees no
            // change and stores nothing for it.
            return ProcessedContent("", content)
        }
        
        // 如果只有一行非空白行
        if (lines.size == 1) {
            // A single non-empty line is all real content with no thinking.
            return ProcessedContent("", lines[0].trim())
        }

        // 取最后一行非空白行作为真实内容
        val finalContent = lines.last().trim()
        // 取最后一行非空白行之前的所有内容作为思考内容
        val thinkingContent = lines.dropLast(1).joinToString("\n").trim()

        // Example: "A\n\nB\nC" filters to [A, B, C], giving real content "C" and thinking "A\nB".
        return ProcessedContent(thinkingContent, finalContent)
    }

    /**
     * 从消息内容中提取思考内容和真实内容
     */
    private fun processThinkingContentInMessage(streamingMessage: StreamingMessage): StreamingMessage {
        // Splits the full original text, not the content parseStreamingOptions may already have
        // shortened. The same keyword priority as the history split decides which helper runs.
        val fullContent = streamingMessage.getOriginalContent()
        val replyKeyword = "您可以回复"
        val planKeyword = "以下是为您规划的行程"

        // 使用indexOf查找关键词位置
        val replyIndex = fullContent.indexOf(replyKeyword)
        val planIndex = fullContent.indexOf(planKeyword)

        return when {
            replyIndex != -1 -> {
                // 包含"您可以回复"关键词：需要进一步分析是否包含回复选项
                processReplyKeywordContent(fullContent, streamingMessage, replyIndex)
            }

            planIndex != -1 -> {
                // 包含"以下是为您规划的行程"关键词：思考内容是关键词前面的所有内容，真实内容是包含关键词的后续所有内容
                processPlanKeywordContent(fullContent, streamingMessage, planIndex)
            }

            else -> {
                // 没有关键词：取最后一行非空白行作为真实内容，其他为思考内容
                processLastLineContent(fullContent, streamingMessage)
            }
        }
    }

    /**
     * 处理包含"您可以回复"关键词的内容
     * 处理逻辑：
     * - 真实内容：关键词所在行上方的第一行非空白内容
     * - 回复按钮：关键词下方的所有行（过滤掉空字符串）
     * - 思考内容：真实内容上方的所有行（过滤掉空字符串）
     */
    private fun processReplyKeywordContent(
        fullContent: String,
        streamingMessage: StreamingMessage,
        keywordIndex: Int
    ): StreamingMessage {
        // Only thinkingContent and thinkingEndTime are changed on the returned message; its
        // visible content and options stay as they arrived.
        LogManager.d("AIChatViewModel", "检测到关键词'您可以回复'，使用回复关键词逻辑")
        
        val lines = fullContent.split("\n")

        // 找到关键词所在行
        val keywordLineIndex = lines.indexOfFirst { it.contains("您可以回复") }
        if (keywordLineIndex == -1) {
            LogManager.w("AIChatViewModel", "未找到【您可以回复】所在行，使用fallback逻辑")
            return streamingMessage
        }

        // 真实内容：从关键词所在行向上查找第一行非空白内容
        var realLineIndex = -1
        var finalContent = ""
        for (i in keywordLineIndex - 1 downTo 0) {
            val line = lines[i].trim()
            if (line.isNotEmpty()) {
                realLineIndex = i
                finalContent = line
                break
            }
        }

        // 解析关键词下方的所有内容
        val replyOptions = mutableListOf<ReplyOption>()

        // 从关键词下方开始解析所有行（跳过关键词所在行）
        for (i in (keywordLineIndex + 1) until lines.size) {
            // Only "- " and "• " with their spaces are stripped here, a shorter list than in
            // parseStreamingOptions.
            val line = lines[i].trim()

            // 跳过空行和以【您可以回复】开头的行
            if (line.isEmpty() || line.startsWith("【您可以回复】")) {
                continue
            }

            // 处理Markdown列表语法
            val cleanLine = line.removePrefix("- ").removePrefix("• ").trim()
            if (cleanLine.isNotEmpty()) {
                // 创建回复按钮
                replyOptions.add(ReplyOption(cleanLine))
            }
        }

        // 思考内容：真实内容上方的所有行（过滤掉空字符串），未找到真实内容时取关键词所在行上方的所有行
        val thinkingContent = lines.subList(0, if (realLineIndex != -1) realLineIndex else keywordLineIndex)
            .filter { it.trim().isNotEmpty() }
            .joinToString("\n")
            .trim()

        // The returned copy keeps its content. For keyword text that content is the line
        // parseStreamingOptions picked above the last keyword line.
        LogManager.d(
            "AIChatViewModel",
            "回复关键词处理 - 思考内容长度: ${thinkingContent.length}, 真实内容长度: ${finalContent.length}, 选项数量: ${replyOptions.size}"
        )

        // 只更新思考内容和思考结束时间
        return streamingMessage.copy(
            thinkingContent = thinkingContent,
            thinkingEndTime = System.currentTimeMillis()
        )
    }

    /**
     * 处理包含"以下是为您规划的行程"关键词的内容
     * 思考内容：关键词前面的所有内容
     * 真实内容：包含关键词的后续所有内容
     */
    private fun processPlanKeywordContent(
        fullContent: String,
        streamingMessage: StreamingMessage,
        keywordIndex: Int
    ): StreamingMessage {
        // Unlike the reply-keyword path, the visible content is replaced: it becomes the text from
        // the keyword onward, and everything before the keyword becomes thinking.
        LogManager.d("AIChatViewModel", "检测到关键词'以下是为您规划的行程'，使用行程规划逻辑")
        
        // 思考内容：关键词前面的所有内容
        val thinkingContent = fullContent.substring(0, keywordIndex).trim()

        // 真实内容：包含关键词的后续所有内容
        val finalContent = fullContent.substring(keywordIndex).trim()

        LogManager.d("AIChatViewModel", "行程规划处理 - 思考内容长度: ${thinkingContent.length}, 真实内容长度: ${finalContent.length}")

        // 用含关键词的真实内容替换消息内容，并记录思考内容
        return streamingMessage.copy(
            content = StringBuilder(finalContent),
            thinkingContent = thinkingContent,
            thinkingEndTime = System.currentTimeMillis()
        )
    }

    /**
     * 处理没有关键词的内容
     * 处理逻辑：
     * - 思考内容：最后一行非空白行之前的所有行
     * - 回复内容：最后一行非空白行
     */
    private fun processLastLineContent(
        fullContent: String,
        streamingMessage: StreamingMessage
    ): StreamingMessage {
        LogManager.d("AIChatViewModel", "未检测到关键词，使用最后一行逻辑")
        
        // Blank lines are removed before counting, so "A\n\n" counts as one line.
        val lines = fullContent.split("\n").filter { it.trim().isNotEmpty() }

        // 处理空内容情况
        if (lines.isEmpty()) {
            LogManager.d("AIChatViewModel", "没有非空行，保持原消息不变")
            return streamingMessage
        }

        // 如果只有一行非空白行
        if (lines.size == 1) {
            // One non-empty line becomes the whole content with empty thinking, and it still gets
            // an end time.
            LogManager.d("AIChatViewModel", "只有一行内容，作为真实输出，无思考内容")
            return streamingMessage.copy(
                content = StringBuilder(lines[0].trim()),
                thinkingContent = "",
                thinkingEndTime = System.currentTimeMillis()
            )
        }

        // 取最后一行非空白行作为最终内容
        val finalContent = lines.last().trim()
        // 取最后一行非空白行之前的所有内容作为思考内容（过滤掉空字符串）
        val thinkingContent = lines.dropLast(1).joinToString("\n").trim()

        LogManager.d("AIChatViewModel", "多行内容处理 - 思考内容长度: ${thinkingContent.length}, 真实内容长度: ${finalContent.length}")

        return streamingMessage.copy(
            content = StringBuilder(finalContent),
            thinkingContent = thinkingContent,
            thinkingEndTime = System.currentTimeMillis()
        )
    }

    /**
     * Splits the finished reply, saves its options and thinking under its messageId, and appends
     * it to _userMessages as an assistant ChatHistoryItem. That item has createdAt in whole
     * seconds, requestId = messageId, needMore false and contentType "text". The stream entry is
     * then removed.
     */
    private fun convertStreamingMessageToLocal(streamingMessage: StreamingMessage) {
        // 处理思考内容和回复按钮：提取思考内容和真实内容
        val processedMessage = processThinkingContentInMessage(streamingMessage)

        // 如果有回复选项，保存到本地存储
        if (streamingMessage.hasReplyKeyword && streamingMessage.replyOptions.isNotEmpty()) {
            _localMessageReplyOptions.value = _localMessageReplyOptions.value.toMutableMap().apply {
                put(streamingMessage.messageId, streamingMessage.replyOptions)
            }
            LogManager.d(
                "AIChatViewModel",
                "保存流式消息回复选项到本地: messageId=${streamingMessage.messageId}, options=${streamingMessage.replyOptions.size}"
            )
        }

        // 将流式消息转换为本地消息
        val localMessage = ChatHistoryItem(
            createdAt = (System.currentTimeMillis() / 1000).toInt(), // 转换为秒并转为Int
            role = "assistant",
            requestId = streamingMessage.messageId,
            needMore = false,
            content = processedMessage.getCurrentContent(),
            contentType = "text"
        )

        // 如果有思考内容，保存到本地思考数据中
        if (processedMessage.thinkingContent.isNotEmpty()) {
            // Falls back to the current time when no end time was recorded on the message.
            val thinkingData = ThinkingData(
                startTime = processedMessage.thinkingStartTime,
                endTime = processedMessage.thinkingEndTime ?: System.currentTimeMillis(),
                content = processedMessage.thinkingContent
            )
            // 将思考内容保存到本地数据中
            _localMessageThinkingData.value = _localMessageThinkingData.value.toMutableMap().apply {
                put(streamingMessage.messageId, thinkingData)
            }
            LogManager.d(
                "AIChatViewModel",
                "保存本地消息思考内容: ${streamingMessage.messageId}, 思考时长: ${thinkingData.durationSeconds}秒"
            )
        }

        // 如果有回复选项，保存到本地存储
        if (streamingMessage.hasReplyKeyword && streamingMessage.replyOptions.isNotEmpty()) {
            _localMessageReplyOptions.value = _localMessageReplyOptions.value.toMutableMap().apply {
                put(streamingMessage.messageId, streamingMessage.replyOptions)
            }
            LogManager.d(
                "AIChatViewModel",
                "保存本地消息回复选项: ${streamingMessage.messageId}, 选项数量: ${streamingMessage.replyOptions.size}"
            )
        }

        // 添加到本地消息列表
        val updatedMessages = _userMessages.value.toMutableList()
        updatedMessages.add(localMessage)
        _userMessages.value = updatedMessages

        // 从流式消息列表中移除
        val updatedStreamingMessages = _streamingMessages.value.toMutableMap()
        // Removing the entry ends its time as a stream; the reply is found only in userMessages
        // from here on.
        updatedStreamingMessages.remove(streamingMessage.messageId)
        _streamingMessages.value = updatedStreamingMessages

        LogManager.d("AIChatViewModel", "流式消息已转换为本地消息: ${streamingMessage.messageId}")
    }

    /**
     * Unlike finishStreaming, pending messages are dropped without being converted, and the
     * receive counter restarts so the next new message gets order 1.
     */
    fun clearStreamingMessages() {
        _streamingMessages.value = mutableMapOf()
        _currentStreamingMessageId.value = null
        _isStreaming.value = false
        _isThinking.value = false
        streamingTimeoutJob?.cancel()
        streamingTimeoutJob = null
        messageReceiveCounter.set(0)
    }

    /**
     * A missing entry counts as collapsed, so the first toggle for an ID stores true and the
     * second stores false.
     */
    fun toggleThinkingContentExpanded(messageId: String) {
        val currentMap = _thinkingContentExpanded.value.toMutableMap()
        currentMap[messageId] = !(currentMap[messageId] ?: false)
        _thinkingContentExpanded.value = currentMap
        LogManager.d(TAG, "切换思考内容展开状态: $messageId -> ${currentMap[messageId]}")
    }

    /**
     * IDs never toggled read as collapsed.
     */
    fun isThinkingContentExpanded(messageId: String): Boolean {
        return _thinkingContentExpanded.value[messageId] ?: false
    }

    /**
     * Called by sendChatMessage before each send. It also collapses every thinking section, not
     * only the new reply's.
     */
    fun resetThinkingPhase() {
        _isThinkingPhase.value = true
        _thinkingContentExpanded.value = emptyMap()
        LogManager.d(TAG, "重置思考阶段状态")
    }

    /**
     * Marks unfinished messages complete but leaves them in _streamingMessages and keeps the
     * current message ID; nothing is moved into userMessages here.
     */
    fun stopStreaming() {
        LogManager.d(TAG, "手动停止流式输出")

        _isStreaming.value = false
        _isThinking.value = false

        streamingTimeoutJob?.cancel()
        streamingTimeoutJob = null

        val currentStreaming = _streamingMessages.value.toMutableMap()
        currentStreaming.values.forEach { streamingMessage ->
            if (!streamingMessage.isComplete) {
                currentStreaming[streamingMessage.messageId] = streamingMessage.markComplete()
            }
        }
        _streamingMessages.value = currentStreaming

        LogManager.d(TAG, "流式输出已停止")
    }

    /**
     * createdAt is in whole seconds, while the requestId suffix uses milliseconds, as in
     * user_<millis>.
     */
    private fun addUserMessage(content: String) {
        val userMessage = ChatHistoryItem(
            createdAt = (System.currentTimeMillis() / 1000).toInt(),
            role = "user",
            requestId = "user_${System.currentTimeMillis()}",
            needMore = false,
            content = content,
            contentType = "text"
        )

        val currentMessages = _userMessages.value.toMutableList()
        currentMessages.add(userMessage)
        _userMessages.value = currentMessages

        LogManager.d(TAG, "添加用户消息: $content")
    }

    /**
     * Empties only the message list; the side maps keyed by message ID keep their entries.
     */
    fun clearUserMessages() {
        _userMessages.value = emptyList()
    }

    /**
     * Snapshot of a send's arguments for resendLastMessage. It has no addUserMessage field because
     * resends always pass false.
     */
    data class SendMessageParams(
        val text: String,
        val chatType: String = "",
        val sceneId: Int = 0,
        val hotelId: Int = 0,
        val planId: Int = 0,
        val url: String = "",
        val force: Int = 0
    )

    /**
     * Keeps the conversation ID and message list; only the streaming state is dropped and the
     * socket closed.
     */
    fun endCurrentConversation() {
        safeLaunch {
            LogManager.d(TAG, "结束当前对话")

            clearStreamingMessages()
            disconnectWebSocket()

            updateState { copy(message = "对话已结束") }
        }
    }

    /**
     * Clears local data, stores an empty conversation ID, resets the history state and the
     * login-error flag, then reconnects, each step in this order within one coroutine.
     */
    fun startNewConversation() {
        safeLaunch {
            LogManager.d(TAG, "开始新对话")

            clearLocalChatData()
            setConversationId("")
            // Idle makes the next waitForHistoryLoaded start a fresh load instead of reusing the
            // old conversation's result.
            _chatHistoryState.value = UiState.Idle

            hasHandledLoginError.set(false)
            LogManager.d(TAG, "开始新对话，已重置登录错误处理标志")

            // Reconnecting here also lets a socket closed by a login error come back once the flag
            // above has been cleared.
            connectWebSocket()

            updateState { copy(message = "开始新对话") }
        }
    }

    /**
     * Watches the stored WeChat open ID for changes and hands each new value to
     * loginStatusCollector, together with the previous login state.
     */
    private fun monitorLoginStatus() {
        safeLaunch {
            // The BooleanRef gives the collector a mutable holder that starts false and is set
            // from the current open ID; if reading fails it stays false.
            val previousLoginStatus = Ref.BooleanRef()

            try {
                val currentOpenId = dataStoreRepository.getWeChatOpenId()
                previousLoginStatus.element = currentOpenId.isNotEmpty()
                LogManager.d(TAG, "初始登录状态: ${previousLoginStatus.element}")
            } catch (e: Exception) {
                LogManager.w(TAG, "获取初始登录状态失败", e)
            }

            // distinctUntilChanged passes on only real changes of the stored open ID, so writing
            // the same value again does not reach loginStatusCollector.
            dataStoreRepository.getValueFlow(CommonPreferenceKeys.WECHAT_OPEN_ID)
                .distinctUntilChanged()
                .collect(loginStatusCollector(previousLoginStatus))
        }
    }

    /**
     * Runs when the ViewModel is cleared, after the base class's own cleanup, and calls destroy on
     * the manager obtained through getInstance.
     */
    override fun onCleared() {
        super.onCleared()
        webSocketManager.destroy()
    }

    /**
     * Result of a history split: the thinking text and the text shown in place of the raw content.
     */
    private data class ProcessedContent(
        val thinkingContent: String,
        val realContent: String
    )
}
