package com.evdanex.roadtravel.ui.fragments.message

import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.base.BaseViewModel
import com.evdanex.roadtravel.basiclibrary.mvvm.extensions.launchWithUiState
import com.evdanex.roadtravel.basiclibrary.mvvm.extensions.safeLaunch
import com.evdanex.roadtravel.basiclibrary.mvvm.state.UiState
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 消息页面ViewModel
 * 展示消息中心功能和基本交互
 */
class MessageViewModel @Inject constructor() : BaseViewModel<MessageUiState>() {

    companion object {
        private const val TAG = "MessageViewModel %s"
    }

    // 消息列表状态
    private val _messageListState = MutableStateFlow<UiState<List<Message>>>(UiState.Idle)
    val messageListState: StateFlow<UiState<List<Message>>> = _messageListState.asStateFlow()

    init {
        LogManager.d(TAG, "MessageViewModel启动")
        // Loading starts as soon as the ViewModel is constructed, so callers do not need to
        // trigger the first load.
        loadMessages()
    }

    /**
     * 创建初始状态
     */
    override fun createInitialState() = MessageUiState()

    /**
     * 加载消息列表
     */
    fun loadMessages() {
        launchWithUiState(
            uiState = _messageListState,
            loadingMessage = "加载消息中...",
        ) {
            delay(800) // 模拟网络请求

            generateMockMessages()
        }
    }

    /**
     * 打开消息详情
     */
    fun openMessage(messageId: String) {
        // The message is marked read before navigating, so the list already shows it as read on
        // return. An id that is not in the list still updates the selection and navigates.
        safeLaunch {
            // 标记消息为已读
            markMessageAsRead(messageId)

            updateState { copy(selectedMessageId = messageId, lastAction = "打开消息: $messageId") }

            showToast("打开消息详情")
            LogManager.d(TAG, "打开消息: $messageId")

            // 导航到消息详情页
            navigateTo("message_detail/$messageId")
        }
    }

    /**
     * 标记消息为已读
     */
    private fun markMessageAsRead(messageId: String) {
        val currentMessages = (_messageListState.value as? UiState.Success)?.data

        // This only acts on a loaded list. While loading, or after a failure, it does nothing and
        // the unread count stays as it was.
        if (currentMessages != null) {
            val updatedMessages =
                currentMessages.map { message ->
                    if (message.id == messageId) {
                        message.copy(isRead = true)
                    } else {
                        message
                    }
                }

            // An id that matches nothing still republishes the same items and recounts, leaving
            // the unread count unchanged.
            _messageListState.value = UiState.Success(updatedMessages)

            // 更新未读数量
            val unreadCount = updatedMessages.count { !it.isRead }
            updateState { copy(unreadCount = unreadCount) }
        }
    }

    /**
     * 标记所有消息为已读
     */
    fun markAllAsRead() {
        safeLaunch {
            val currentMessages = (_messageListState.value as? UiState.Success)?.data

            // Without a loaded list nothing changes and no toast is shown.
            if (currentMessages != null) {
                val updatedMessages =
                    currentMessages.map { message ->
                        message.copy(isRead = true)
                    }

                _messageListState.value = UiState.Success(updatedMessages)
                // Every item is now read, so zero is set directly instead of counting;
                // totalMessages keeps its value.
                updateState { copy(unreadCount = 0, lastAction = "标记所有消息为已读") }
                showToast("所有消息已标记为已读")
                LogManager.d(TAG, "标记所有消息为已读")
            }
        }
    }

    /**
     * 删除消息
     */
    fun deleteMessage(messageId: String) {
        safeLaunch {
            val currentMessages = (_messageListState.value as? UiState.Success)?.data

            if (currentMessages != null) {
                val deletedMessage = currentMessages.find { it.id == messageId }

                // An unknown id leaves the list and counters untouched and shows no toast.
                if (deletedMessage != null) {
                    val updatedMessages = currentMessages.filter { it.id != messageId }
                    _messageListState.value = UiState.Success(updatedMessages)

                    // 更新统计
                    val unreadCount = updatedMessages.count { !it.isRead }
                    // Both counters are recomputed from the remaining items. For example, deleting
                    // unread msg_1 from the initial five gives total 4 and unread 1.
                    updateState {
                        copy(
                            totalMessages = updatedMessages.size,
                            unreadCount = unreadCount,
                            lastAction = "删除消息: ${deletedMessage.senderName}",
                        )
                    }

                    showToast("消息已删除")
                    LogManager.d(TAG, "删除消息: ${deletedMessage.senderName}")
                }
            }
        }
    }

    /**
     * 刷新消息
     */
    fun refresh() {
        // Reloading replaces the whole list with freshly generated data, so local read marks and
        // deletions are lost; afterwards msg_1 and msg_2 are unread again and the unread count is
        // back to 2.
        loadMessages()
    }

    /**
     * 生成模拟消息数据
     */
    private fun generateMockMessages(): List<Message> {
        val messages =
            listOf(
                Message(
                    id = "msg_1",
                    senderName = "系统通知",
                    content = "欢迎使用RoadTravel！您的旅行助手已准备就绪。",
                    time = "10:30",
                    type = MessageType.SYSTEM,
                    isRead = false,
                ),
                Message(
                    id = "msg_2",
                    senderName = "AI助手",
                    content = "您的北京3日游规划已生成完成，点击查看详情。",
                    time = "09:15",
                    type = MessageType.AI_PLAN,
                    isRead = false,
                ),
                Message(
                    id = "msg_3",
                    senderName = "客服小助手",
                    content = "您好！有什么可以帮助您的吗？我们的客服团队随时为您服务。",
                    time = "昨天",
                    type = MessageType.CUSTOMER_SERVICE,
                    isRead = true,
                ),
                Message(
                    id = "msg_4",
                    senderName = "行程提醒",
                    content = "您的上海之行还有3天开始，记得提前准备行李哦！",
                    time = "昨天",
                    type = MessageType.REMINDER,
                    isRead = true,
                ),
                Message(
                    id = "msg_5",
                    senderName = "优惠活动",
                    content = "限时优惠！AI规划服务8折优惠，仅限本周末。",
                    time = "2天前",
                    type = MessageType.PROMOTION,
                    isRead = true,
                ),
            )

        // 更新统计
        val unreadCount = messages.count { !it.isRead }
        // This runs inside the loading block, so the counters change before the list state turns
        // Success. With the data above, totalMessages becomes 5 and unreadCount becomes 2.
        updateState {
            copy(
                totalMessages = messages.size,
                unreadCount = unreadCount,
            )
        }

        return messages
    }

    /**
     * 获取消息统计
     */
    fun getMessageStats(): String {
        // With the generated data this reads "共 5 条消息，2 条未读". Both figures come from the UI state,
        // not from the list itself.
        return "共 ${currentState.totalMessages} 条消息，${currentState.unreadCount} 条未读"
    }
}
