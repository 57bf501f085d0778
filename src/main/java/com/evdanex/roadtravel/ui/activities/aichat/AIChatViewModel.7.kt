package com.evdanex.roadtravel.ui.activities.aichat

import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.base.BaseViewModel
import com.evdanex.roadtravel.ui.activities.aichat.models.ChatHistoryData
import com.evdanex.roadtravel.ui.activities.aichat.models.ChatHistoryItem
import com.evdanex.roadtravel.ui.activities.aichat.models.ReplyOption
import com.evdanex.roadtravel.ui.activities.aichat.models.StreamingMessage
import com.evdanex.roadtravel.ui.activities.aichat.models.ThinkingData
import kotlinx.coroutines.flow.MutableStateFlow

class AIChatViewModel : BaseViewModel<AIChatUiState>() {

    /**
     * Each of these flows is updated by building a new collection and assigning it, so every
     * change produces a new value for collectors. Maps are keyed by requestId or messageId.
     */
    private val _streamingMessages = MutableStateFlow<Map<String, StreamingMessage>>(emptyMap())
    private val _localMessageThinkingData = MutableStateFlow<Map<String, ThinkingData>>(emptyMap())
    private val _localMessageReplyOptions = MutableStateFlow<Map<String, List<ReplyOption>>>(emptyMap())
    private val _itineraryMessageIds = MutableStateFlow<Set<String>>(emptySet())
    private val _itineraryAiReqIdByRequestId = MutableStateFlow<Map<String, String>>(emptyMap())
    private val _processedHistoryContent = MutableStateFlow<Map<String, String>>(emptyMap())
    private val _userMessages = MutableStateFlow<List<ChatHistoryItem>>(emptyList())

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
                    // createdAt is in seconds. For example, createdAt = 5 gives startTime 5000 and
                    // endTime 6000, a fixed one-second span.
                    val thinkingData = ThinkingData(
                        startTime = historyItem.createdAt * 1000L, // 转换为毫秒
                        endTime = historyItem.createdAt * 1000L + 1000L, // 假设思考时长1秒
                        content = processedContent.thinkingContent
                    )
                    // 将历史消息的思考内容保存到本地数据中
                    _localMessageThinkingData.value = _localMessageThinkingData.value.toMutableMap().apply {
                        // A later history item with the same requestId overwrites the earlier
                        // thinking data.
                        put(historyItem.requestId, thinkingData)
                    }
                    LogManager.d("AIChatViewModel", "历史消息${historyItem.requestId}思考内容已保存")
                }

                // 保存处理后的内容
                // 只有当内容不同时才保存（说明进行了提取）
                if (processedContent.realContent != historyItem.content) {
                    // An entry exists only when extraction changed the text. A missing key means
                    // the original content is shown as is.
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
                    // Only assistant or system items with needMore false and an empty contentType
                    // get here. They are marked as itinerary messages.
                    _itineraryMessageIds.value = _itineraryMessageIds.value.toMutableSet().apply {
                        add(requestId)
                    }

                    // 对于历史消息，requestId就是aiReqid
                    val aiReqid = requestId
                    // For history items, requestId is used as the aiReqid, so this map holds
                    // identical key and value.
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
        val replyKeyword = "您可以回复"
        val planKeyword = "以下是为您规划的行程"

        // 使用indexOf查找关键词位置
        val replyIndex = content.indexOf(replyKeyword)
        val planIndex = content.indexOf(planKeyword)

        // The reply keyword is checked first, so content holding both keywords always takes the
        // reply path.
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
        val lines = content.split("\n")
        
        // 找到关键词所在行
        val keywordLineIndex = lines.indexOfFirst { it.contains("您可以回复") }
        // The caller has already found the keyword with indexOf, and it holds no newline, so some
        // line contains it. This branch returns the content unchanged only when the keyword is
        // absent.
        if (keywordLineIndex == -1) {
            return ProcessedContent("", content)
        }

        // 真实内容：从关键词所在行向上查找第一行非空白内容
        var realLineIndex = -1
        var finalContent = ""
        // If the keyword is on the first line, this loop does not run and the real content stays
        // "".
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

        // Example: "a\n\nb\n您可以回复\n- x" gives thinking "a" and real "b". Lines below the keyword
        // are dropped for history items.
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

        // The keyword stays at the start of the real content. Example: "想想\n以下是为您规划的行程：…" gives
        // thinking "想想".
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
            // Returning the original content unchanged makes the caller's inequality check skip
            // storing it.
            return ProcessedContent("", content)
        }
        
        // 如果只有一行非空白行
        if (lines.size == 1) {
            // Trimming still counts as a change, so a single line with surrounding spaces is
            // stored as processed content.
            return ProcessedContent("", lines[0].trim())
        }

        // 取最后一行非空白行作为真实内容
        val finalContent = lines.last().trim()
        // 取最后一行非空白行之前的所有内容作为思考内容
        val thinkingContent = lines.dropLast(1).joinToString("\n").trim()

        // Blank lines are removed from the thinking text. Example: "a\n\nb\nc" gives thinking
        // "a\nb" and real "c".
        return ProcessedContent(thinkingContent, finalContent)
    }

    /**
     * 从消息内容中提取思考内容和真实内容
     */
    private fun processThinkingContentInMessage(streamingMessage: StreamingMessage): StreamingMessage {
        val fullContent = streamingMessage.originalContent_2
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

            // This mirrors processHistoryItemContent, with the same keyword priority, but returns
            // an updated StreamingMessage.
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
        LogManager.d("AIChatViewModel", "检测到关键词'您可以回复'，使用回复关键词逻辑")
        
        val lines = fullContent.split("\n")

        // 找到关键词所在行
        val keywordLineIndex = lines.indexOfFirst { it.contains("您可以回复") }
        // The original message is returned untouched, so thinkingEndTime is not set here.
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
            val line = lines[i].trim()

            // 跳过空行和以【您可以回复】开头的行
            if (line.isEmpty() || line.startsWith("【您可以回复】")) {
                continue
            }

            // 处理Markdown列表语法
            val cleanLine = line.removePrefix("- ").removePrefix("• ").trim()
            // Each prefix is removed at most once, in this order. For example, "- 好的" becomes "好的"
            // and "- • 好的" becomes "好的".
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

        // Unlike the other paths, streamBuffer is left as it was. Only the thinking text and end
        // time change.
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
        LogManager.d("AIChatViewModel", "检测到关键词'以下是为您规划的行程'，使用行程规划逻辑")
        
        // 思考内容：关键词前面的所有内容
        val thinkingContent = fullContent.substring(0, keywordIndex).trim()

        // 真实内容：包含关键词的后续所有内容
        val finalContent = fullContent.substring(keywordIndex).trim()

        LogManager.d("AIChatViewModel", "行程规划处理 - 思考内容长度: ${thinkingContent.length}, 真实内容长度: ${finalContent.length}")

        // 用含关键词的真实内容替换消息内容，并记录思考内容
        return streamingMessage.copy(
            streamBuffer = StringBuilder(finalContent),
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
        
        val lines = fullContent.split("\n").filter { it.trim().isNotEmpty() }

        // 处理空内容情况
        if (lines.isEmpty()) {
            LogManager.d("AIChatViewModel", "没有非空行，保持原消息不变")
            // thinkingEndTime stays as it was. convertStreamingMessageToLocal falls back to the
            // current time for it.
            return streamingMessage
        }

        // 如果只有一行非空白行
        if (lines.size == 1) {
            LogManager.d("AIChatViewModel", "只有一行内容，作为真实输出，无思考内容")
            // A single line becomes the whole reply and any earlier thinking text is cleared.
            return streamingMessage.copy(
                streamBuffer = StringBuilder(lines[0].trim()),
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
            streamBuffer = StringBuilder(finalContent),
            thinkingContent = thinkingContent,
            thinkingEndTime = System.currentTimeMillis()
        )
    }

    /**
     * Order matters here. The message is split first, so the local item takes the split
     * currentContent. The thinking data and reply options are stored next, then the item is
     * appended, and only then is the streaming entry removed.
     */
    private fun convertStreamingMessageToLocal(streamingMessage: StreamingMessage) {
        // 处理思考内容和回复按钮：提取思考内容和真实内容
        val processedMessage = processThinkingContentInMessage(streamingMessage)

        // 如果有回复选项，保存到本地存储
        if (streamingMessage.hasReplyKeyword && streamingMessage.replyOptions.isNotEmpty()) {
            // Reply options are taken from the incoming streamingMessage, not from the lines
            // parsed during the split.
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
            content = processedMessage.currentContent,
            contentType = "text"
        )

        // 如果有思考内容，保存到本地思考数据中
        if (processedMessage.thinkingContent.isNotEmpty()) {
            // endTime uses the current time when the split did not set thinkingEndTime.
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
        // createdAt on this item is in whole seconds, while ThinkingData times are in
        // milliseconds.
        updatedMessages.add(localMessage)
        _userMessages.value = updatedMessages

        // 从流式消息列表中移除
        val updatedStreamingMessages = _streamingMessages.value.toMutableMap()
        // These are two separate StateFlow assignments. A collector may briefly see the message
        // both in the local list and among the streaming messages.
        updatedStreamingMessages.remove(streamingMessage.messageId)
        _streamingMessages.value = updatedStreamingMessages

        LogManager.d("AIChatViewModel", "流式消息已转换为本地消息: ${streamingMessage.messageId}")
    }
}
