package com.evdanex.roadtravel.ui.activities.aichat

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.base.BaseViewModel
import com.evdanex.roadtravel.basiclibrary.mvvm.extensions.safeLaunch
import com.evdanex.roadtravel.basiclibrary.network.NetworkManager
import com.evdanex.roadtravel.basiclibrary.network.models.ApiException
import com.evdanex.roadtravel.ui.activities.aichat.models.ChatWebSocketData
import com.evdanex.roadtravel.ui.activities.aichat.models.EnhancedWebSocketHandler
import com.evdanex.roadtravel.ui.activities.aichat.models.ReplyOption
import com.evdanex.roadtravel.ui.activities.aichat.models.StreamingMessage
import com.evdanex.roadtravel.ui.activities.plan.models.PlanDetailData
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicLong

data class AIChatUiState(
    /**
     * 加载状态
     */
    val isLoading: Boolean = false,

    /**
     * 评价对话框是否显示
     */
    val showRatingDialog: Boolean = false

)

class AIChatViewModel(private val context: Context) : BaseViewModel<AIChatUiState>() {

    /** 流式输出超时任务 */
    private var streamingTimeoutJob: Job? = null

    /** messageId → 流式消息 */
    private val _streamingMessages = MutableStateFlow<Map<String, StreamingMessage>>(emptyMap())

    /** 当前正在流式输出的 messageId */
    private val _currentStreamingMessageId = MutableStateFlow<String?>(null)

    /** 流式消息接收顺序计数器 */
    private var messageReceiveCounter = AtomicLong(0)

    /** 是否处于思考阶段 */
    private val _isThinkingPhase = MutableStateFlow(true)

    /** 被标记为行程 item 的 messageId 集合 */
    private val _itineraryMessageIds = MutableStateFlow<Set<String>>(emptySet())

    /** 行程 item 的 messageId → ai_reqid 映射（由 yj_finish 事件提供 requestId 字段） */
    private val _itineraryAiReqIdByRequestId = MutableStateFlow<Map<String, String>>(emptyMap())

    /**
     * ai_reqid → PlanDetailData 缓存。由异步 getPlanDetail 接口填入；
     * 缓存成功时，同时从 insufficient set 移除该项。
     */
    private val _planDetailByAiReqId = MutableStateFlow<Map<String, PlanDetailData>>(emptyMap())

    /**
     * 余额不足的 ai_reqid 集合。getPlanDetail 返回 code=900021 或 integralCostState=2，
     * 或异常里检测到 900021 时，加入此集合。
     */
    private val _insufficientBalanceAiReqIds = MutableStateFlow<Set<String>>(emptySet())

    /** 是否正在流式输出 */
    private val _isStreaming = MutableStateFlow(false)

    /**
     * 根据 ai_reqid 异步拉取行程详情。
     * - 非余额不足且有数据：缓存 [PlanDetailData]；
     * - code == 900021 或 integralCostState == 2：余额不足，将 [aiReqid] 记入 [_insufficientBalanceAiReqIds]。
     */
    fun fetchItineraryDetail(aiReqid: String) {
        safeLaunch {
            try {
                val response = NetworkManager
                    .getApiService(context)
                    .getPlanDetail(0, aiReqid, 1)
                // Anything with code 900021 or integralCostState == 2 counts as insufficient
                // balance, so its data is never cached, even when response.data is present.
                val insufficient = response.code == 900021 ||
                    response.data?.integralCostState == 2
                if (!insufficient) {
                    val planData = response.data
                    if (planData != null) {
                        // A new map is built and assigned rather than mutated in place, because
                        // the StateFlow only emits when it receives a value that is not equal to
                        // the old one.
                        val current = _planDetailByAiReqId.value.toMutableMap()
                        current[aiReqid] = planData
                        _planDetailByAiReqId.value = current
                        LogManager.d(
                            TAG,
                            "fetchItineraryDetail: 缓存成功 ai_reqid=$aiReqid, planId=${planData.planId}"
                        )
                        // 缓存成功时清除可能存在的"余额不足"标记
                        val currentInsufficient = _insufficientBalanceAiReqIds.value.toMutableSet()
                        // The set is reassigned only when the id was actually present, so
                        // collectors do not see a needless emission.
                        if (currentInsufficient.remove(aiReqid)) {
                            _insufficientBalanceAiReqIds.value = currentInsufficient
                        }
                    }
                } else {
                    LogManager.d(
                        TAG,
                        "fetchItineraryDetail: 余额不足 ai_reqid=$aiReqid, code=${response.code}, message=${response.message}"
                    )
                    // Adding an id that is already present yields an equal set, so repeated
                    // insufficient responses do not re-emit.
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
                    _insufficientBalanceAiReqIds.value =
                        _insufficientBalanceAiReqIds.value + aiReqid
                }
            }
        }
    }

    /**
     * 处理增强的NODE_STARTED事件
     */
    private fun handleNodeStartedEnhanced(data: ChatWebSocketData) {
        LogManager.d(TAG, "收到NODE_STARTED事件，原始数据: $data")

        val title = EnhancedWebSocketHandler.getTitle(data)
        LogManager.d(TAG, "提取到的标题: $title")
        LogManager.d(TAG, "data.data字段内容: ${data.data}")
        LogManager.d(TAG, "data.title字段内容: ${data.title}")

        // 检查是否是专注标题
        if (title != null && (title.contains("进行初步行程规划") || title.contains("开始输出酒店数据"))) {
            // 只有在还没切换到真实输出阶段时才切换
            if (_isThinkingPhase.value) {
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
        val currentMessages = _streamingMessages.value.toMutableMap()
        // The content of all messages is joined in receive order, not by server time. For example,
        // sequence 1 "A" and sequence 2 "B" give "AB", and that text is copied into every
        // message's thinkingContent.
        val currentContent = currentMessages.values.sortedBy { it.receiveSequence }.map { it.currentContent }.joinToString("")

        // With no content at all, the messages are left untouched, but the phase still switches.
        if (currentContent.isNotEmpty()) {
            val currentTimeMillis = System.currentTimeMillis()
            // 更新所有消息的思考内容字段，并清空当前内容
            currentMessages.forEach { (messageId, message) ->
                val updatedMessage = message.copy(
                    thinkingContent = currentContent,
                    currentContent = StringBuilder(),
                    lastUpdateTime = currentTimeMillis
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
    private fun handleStreamingMessage(data: ChatWebSocketData) {
        // Chunks without messageId or conversationId are dropped, and a null answer counts as an
        // empty chunk.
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
            currentMessages[messageId] = parsedMessage
        } else {
            // 创建新的流式消息 - 使用序号而不是时间戳
            val streamingMessage = StreamingMessage(
                messageId = messageId,
                conversationId = conversationId,
                currentContent = StringBuilder(answer),
                updateBuffer = StringBuilder(answer), // 初始内容也放入缓冲区
                serverTimestamp = data.createdAt, // 保存服务器时间戳
                receiveSequence = messageReceiveCounter.incrementAndGet() // 使用原子计数器获取接收序号
            )
            currentMessages[messageId] = parseStreamingOptions(streamingMessage)
            LogManager.d(TAG, "创建新流式消息: $messageId, 服务器时间戳: ${data.createdAt}, 接收顺序: ${streamingMessage.receiveSequence}")
        }

        // 更新状态
        _streamingMessages.value = currentMessages
        _currentStreamingMessageId.value = messageId

        // 重置超时计时器
        resetStreamingTimeout()
    }

    /**
     * 处理yj_finish事件：当有 requestId（ai_reqid）且 needMore=false 且 contentType 为空时，
     * 标记该消息为行程item。
     */
    private fun handleYjFinishEvent(data: ChatWebSocketData) {
        LogManager.e("对话结束事件数据：$data")
        try {
            val messageId = data.messageId
            val aiReqid = data.requestId
            val needMore = data.needMore
            val contentType = data.contentType

            LogManager.d(TAG, "收到 yj_finish: requestId=$aiReqid, needMore=$needMore, contentType=$contentType")

            // 条件：messageId 有效、ai_reqid 非空、needMore=false、contentType 为空
            if (messageId != null && aiReqid != null && needMore == false && contentType.isNullOrEmpty()) {
                // 标记 messageId 为行程item
                val current = _itineraryMessageIds.value.toMutableSet()
                current.add(messageId)
                _itineraryMessageIds.value = current

                LogManager.d(TAG, "标记为行程item: messageId=$messageId, ai_reqid=$aiReqid")

                // 保存 messageId → ai_reqid 映射
                val aiReqIdMap = _itineraryAiReqIdByRequestId.value.toMutableMap()
                // This map is keyed by messageId, not by requestId; the value is the ai_reqid.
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
        var currentContent = streamingMessage.originalContent
        LogManager.d(TAG, "parseStreamingOptions - 原始内容: $currentContent")

        if (currentContent.contains("您可以回复")) {
            LogManager.d(TAG, "parseStreamingOptions - 找到【您可以回复】")

            // 找到【您可以回复】关键词
            val replyKeyword = "您可以回复"
            // Worked example: "行程如下\n\n您可以回复：\n1. 加酒店" leaves the content "行程如下" and the options
            // ["加酒店"].
            val lines = currentContent.split("\n")

            var foundReplyKeyword = false
            val replyOptions = mutableListOf<ReplyOption>()
            var replyKeywordLineIndex = -1

            lines.forEachIndexed { index, line ->
                val trimmedLine = line.trim()

                // Keyword lines never become options. When the keyword appears more than once, the
                // last occurrence sets the index, but options are collected from the first
                // occurrence onward.
                if (trimmedLine.contains(replyKeyword)) {
                    LogManager.d(TAG, "parseStreamingOptions - 【您可以回复】在第${index}行")
                    foundReplyKeyword = true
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

                    if (cleanLine.isNotEmpty() && !cleanLine.startsWith("【您可以回复】")) {
                        replyOptions.add(ReplyOption(cleanLine))
                        LogManager.d(TAG, "parseStreamingOptions - 添加选项: $cleanLine")
                    }
                }
            }

            LogManager.d(TAG, "parseStreamingOptions - 解析结果: foundReplyKeyword=$foundReplyKeyword, replyOptions.size=${replyOptions.size}")

            // 只保留【您可以回复】之前最近的一行非空内容
            var processedContent = currentContent
            // Everything except the nearest non-empty line above the keyword is dropped from
            // currentContent. If the keyword is on the first line, the content becomes empty.
            if (replyKeywordLineIndex != -1) {
                // 从【您可以回复】所在行往上跳过空行
                var lineBeforeReplyKeyword = replyKeywordLineIndex - 1
                while (lineBeforeReplyKeyword >= 0 && lines[lineBeforeReplyKeyword].trim().isEmpty()) {
                    lineBeforeReplyKeyword--
                }
                processedContent = if (lineBeforeReplyKeyword >= 0) {
                    lines[lineBeforeReplyKeyword].trim()
                } else {
                    ""
                }
            }
            LogManager.d(TAG, "parseStreamingOptions - 隐藏后内容: $processedContent")

            // 在_streamingMessages中保存处理后的内容
            return streamingMessage.copy(
                currentContent = StringBuilder(processedContent),
                replyOptions = replyOptions,
                hasReplyOptions = foundReplyKeyword
            )
        } else {
            LogManager.d(TAG, "parseStreamingOptions - 未找到【您可以回复】")
        }

        return streamingMessage
    }

    /**
     * 重置流式输出超时
     */
    private fun resetStreamingTimeout() {
        streamingTimeoutJob?.cancel()
        streamingTimeoutJob = viewModelScope.launch {
            delay(30000) // 30秒超时
            // The timer only finishes output while _isStreaming is still true. Otherwise it
            // expires silently.
            if (_isStreaming.value) {
                LogManager.d(TAG, "流式输出超时，自动结束")
                finishStreaming()
            }
        }
    }

    /**
     * 完成流式输出 - 将流式消息转换为本地消息
     */
    private fun finishStreaming() {
        // Only the current message is marked complete and converted; other entries stay in
        // _streamingMessages as they are.
        val currentMessageId = _currentStreamingMessageId.value
        if (currentMessageId != null) {
            // 获取最终的流式消息内容
            val currentMessages = _streamingMessages.value.toMutableMap()
            val streamingMessage = currentMessages[currentMessageId]

            LogManager.d("消息是：$streamingMessage")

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

        // The streaming flags are cleared even when there was no current message, so calling this
        // twice is harmless.
        _isStreaming.value = false
        _currentStreamingMessageId.value = null
        streamingTimeoutJob?.cancel()
        streamingTimeoutJob = null

        LogManager.d(TAG, "流式输出完成，消息已转换为本地消息")
    }

    companion object {
        private const val TAG = "AIChatViewModel"
    }

}
