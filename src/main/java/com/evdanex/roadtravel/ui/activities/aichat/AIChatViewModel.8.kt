package com.evdanex.roadtravel.ui.activities.aichat

import com.evdanex.roadtravel.basiclibrary.datastore.DataStoreManager
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository
import com.evdanex.roadtravel.basiclibrary.datastore.model.CommonPreferenceKeys
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.base.BaseViewModel
import com.evdanex.roadtravel.basiclibrary.mvvm.extensions.safeLaunch
import com.evdanex.roadtravel.basiclibrary.mvvm.state.UiState
import com.evdanex.roadtravel.ui.activities.aichat.models.ChatHistoryData
import com.evdanex.roadtravel.ui.activities.aichat.models.ChatHistoryItem
import com.evdanex.roadtravel.ui.activities.aichat.models.StreamingMessage
import com.evdanex.roadtravel.ui.activities.aichat.websocket.ChatWebSocketManager
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

class AIChatViewModel : BaseViewModel<AIChatUiState>() {

    companion object {
        private const val TAG = "AIChatViewModel"
    }

    private var streamingTimeoutJob: Job? = null

    private val dataStoreRepository: DataStoreRepository =
        DataStoreManager.getDataStoreRepository()

    private val webSocketManager = ChatWebSocketManager.getInstance()

    private val _chatHistoryState = MutableStateFlow<UiState<ChatHistoryData>>(UiState.Idle)
    private val _streamingMessages = MutableStateFlow<Map<String, StreamingMessage>>(mapOf())
    private val _currentStreamingMessageId = MutableStateFlow<String?>(null)
    private var messageReceiveCounter = AtomicLong(0)
    private val _isThinkingPhase = MutableStateFlow(true)
    private val _thinkingContentExpanded = MutableStateFlow<Map<String, Boolean>>(mapOf())
    private val _isStreaming = MutableStateFlow(false)
    private val _isThinking = MutableStateFlow(false)
    private val _userMessages = MutableStateFlow<List<ChatHistoryItem>>(emptyList())

    // Set once a login error has been handled, so it is not handled again
    private val hasHandledLoginError = AtomicBoolean(false)

    fun clearStreamingMessages() {
        _streamingMessages.value = mutableMapOf()
        _currentStreamingMessageId.value = null
        _isStreaming.value = false
        _isThinking.value = false
        // Cancelling the timeout keeps it from acting on streaming state after the clear.
        streamingTimeoutJob?.cancel()
        streamingTimeoutJob = null
        messageReceiveCounter.set(0)
    }

    fun toggleThinkingContentExpanded(messageId: String) {
        // StateFlow emits only when the new value differs, so a new map is assigned instead of
        // editing the current one. A missing entry counts as collapsed, so the first toggle
        // expands.
        val currentMap = _thinkingContentExpanded.value.toMutableMap()
        currentMap[messageId] = !(currentMap[messageId] ?: false)
        _thinkingContentExpanded.value = currentMap
        LogManager.d(TAG, "切换思考内容展开状态: $messageId -> ${currentMap[messageId]}")
    }

    fun isThinkingContentExpanded(messageId: String): Boolean {
        return _thinkingContentExpanded.value[messageId] ?: false
    }

    fun resetThinkingPhase() {
        _isThinkingPhase.value = true
        // Clears expand states for every message, not just the current one.
        _thinkingContentExpanded.value = emptyMap()
        LogManager.d(TAG, "重置思考阶段状态")
    }

    fun stopStreaming() {
        LogManager.d(TAG, "手动停止流式输出")

        _isStreaming.value = false
        _isThinking.value = false

        streamingTimeoutJob?.cancel()
        streamingTimeoutJob = null

        // Build the completed map from a copy and publish it once, so collectors get a single
        // update rather than one per message.
        val currentStreaming = _streamingMessages.value.toMutableMap()
        currentStreaming.values.forEach { streamingMessage ->
            if (!streamingMessage.isComplete) {
                currentStreaming[streamingMessage.messageId] = streamingMessage.markComplete()
            }
        }
        _streamingMessages.value = currentStreaming

        LogManager.d(TAG, "流式输出已停止")
    }

    private fun addUserMessage(content: String) {
        val userMessage = ChatHistoryItem(
            createdAt = (System.currentTimeMillis() / 1000).toInt(),
            role = "user",
            messageId = "user_${System.currentTimeMillis()}",
            isMine = false,
            content = content,
            messageType = "text"
        )

        val currentMessages = _userMessages.value.toMutableList()
        currentMessages.add(userMessage)
        _userMessages.value = currentMessages

        LogManager.d(TAG, "添加用户消息: $content")
    }

    fun clearUserMessages() {
        _userMessages.value = emptyList()
    }

    data class SendMessageParams(
        val text: String,
        val chatType: String = "",
        val sceneId: Int = 0,
        val hotelId: Int = 0,
        val planId: Int = 0,
        val url: String = "",
        val force: Int = 0
    )

    fun endCurrentConversation() {
        safeLaunch {
            LogManager.d(TAG, "结束当前对话")

            // Streaming state is cleared before the socket is disconnected.
            clearStreamingMessages()
            disconnectWebSocket()

            updateState { it.copy(message = "对话已结束") }
        }
    }

    fun startNewConversation() {
        safeLaunch {
            LogManager.d(TAG, "开始新对话")

            // The conversation id is emptied before connectWebSocket runs.
            clearLocalChatData()
            setConversationId("")
            _chatHistoryState.value = UiState.Idle

            // A new conversation may handle a login error again.
            hasHandledLoginError.set(false)
            LogManager.d(TAG, "开始新对话，已重置登录错误处理标志")

            connectWebSocket()

            updateState { it.copy(message = "开始新对话") }
        }
    }

    private fun monitorLoginStatus() {
        safeLaunch {
            var previousLoginStatus = false

            // Reading the status first keeps the first matching emission from counting as a
            // change. If the read fails, the status stays false, and a logged-in first emission
            // counts as a login.
            try {
                val currentOpenId = dataStoreRepository.getWeChatOpenId()
                previousLoginStatus = currentOpenId.isNotEmpty()
                LogManager.d(TAG, "初始登录状态: $previousLoginStatus")
            } catch (e: Exception) {
                LogManager.w(TAG, "获取初始登录状态失败", e)
            }

            dataStoreRepository.getValueFlow(CommonPreferenceKeys.WECHAT_OPEN_ID).collect { currentOpenId ->
                val currentLoginStatus = currentOpenId.isNotEmpty()

                // Only a change counts: a repeated emission of the same status leaves the flag
                // alone.
                if (previousLoginStatus != currentLoginStatus) {
                    // The flag is cleared on both login and logout, so the next login error is
                    // handled again either way.
                    if (currentLoginStatus) {
                        LogManager.d(TAG, "检测到登录：重置登录错误处理标志")
                        hasHandledLoginError.set(false)
                    } else {
                        LogManager.d(TAG, "检测到退出登录：重置登录错误处理标志")
                        hasHandledLoginError.set(false)
                    }
                }

                previousLoginStatus = currentLoginStatus
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // The manager is a shared instance from getInstance(), and it is destroyed when this
        // ViewModel is cleared.
        webSocketManager.destroy()
    }

    private data class ProcessedContent(
        val thinkingContent: String,
        val realContent: String
    )
}
