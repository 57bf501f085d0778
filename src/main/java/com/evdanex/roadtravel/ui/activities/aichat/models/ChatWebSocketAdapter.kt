/*
 * Converts the typed, sealed WebSocket event classes into the single flat ChatWebSocketData
 * record, and offers small helpers that read event fields or test event kinds. Callers that still
 * use the flat record pass each received event through adaptToLegacyFormat. The other functions
 * only inspect the event and never build anything. The object holds no state, so its functions can
 * be called in any order.
 */
package com.evdanex.roadtravel.ui.activities.aichat.models

/**
 * 工具类：ChatWebSocketEventData 适配器方法
 * 帮助将新的数据结构转换为旧的格式（如果需要）
 */
object ChatWebSocketAdapter {
    
    /**
     * 将 ChatWebSocketEventData 转换为旧的 ChatWebSocketData（向后兼容）
     * 注意：这是一个有损转换，某些字段可能会丢失
     */
    fun adaptToLegacyFormat(eventData: ChatWebSocketEventData): ChatWebSocketData {
        // Because this when has no else branch, it compiles only while it covers every subclass of
        // the sealed event type, so adding a new event class forces a new branch here. Each branch
        // copies the five shared header fields and then the fields its own kind carries; any field
        // not passed keeps the ChatWebSocketData constructor default. Payload fields are read
        // through data?., so an event whose data is null still converts: a NodeStartedEventData
        // without data gives null nodeId, nodeType, title, index and predecessorNodeId. Message
        // and message-end events read top-level fields and leave workflowRunId unset.
        return when (eventData) {
            is WorkflowStartedEventData -> ChatWebSocketData(
                event = eventData.event,
                conversationId = eventData.conversationId,
                messageId = eventData.messageId,
                createdAt = eventData.createdAt,
                taskId = eventData.taskId,
                workflowRunId = eventData.workflowRunId,
                workflowId = eventData.data?.workflowId,
                inputs = eventData.data?.inputs
            )
            
            is NodeStartedEventData -> ChatWebSocketData(
                event = eventData.event,
                conversationId = eventData.conversationId,
                messageId = eventData.messageId,
                createdAt = eventData.createdAt,
                taskId = eventData.taskId,
                workflowRunId = eventData.workflowRunId,
                nodeId = eventData.data?.nodeId,
                nodeType = eventData.data?.nodeType,
                title = eventData.data?.title,
                index = eventData.data?.index,
                predecessorNodeId = eventData.data?.predecessorNodeId
            )
            
            is NodeFinishedEventData -> ChatWebSocketData(
                event = eventData.event,
                conversationId = eventData.conversationId,
                messageId = eventData.messageId,
                createdAt = eventData.createdAt,
                taskId = eventData.taskId,
                workflowRunId = eventData.workflowRunId,
                nodeId = eventData.data?.nodeId,
                nodeType = eventData.data?.nodeType,
                title = eventData.data?.title,
                index = eventData.data?.index,
                predecessorNodeId = eventData.data?.predecessorNodeId,
                files = eventData.data?.files,
                processData = eventData.data?.processData,
                outputs = eventData.data?.outputs,
                status = eventData.data?.status,
                error = eventData.data?.error,
                elapsedTime = eventData.data?.elapsedTime,
                executionMetadata = eventData.data?.executionMetadata,
                finishedAt = eventData.data?.finishedAt
            )
            
            is MessageEventData -> ChatWebSocketData(
                event = eventData.event,
                conversationId = eventData.conversationId,
                messageId = eventData.messageId,
                createdAt = eventData.createdAt,
                taskId = eventData.taskId,
                id = eventData.id,
                answer = eventData.answer,
                fromVariableSelector = eventData.fromVariableSelector
            )
            
            is WorkflowFinishedEventData -> ChatWebSocketData(
                event = eventData.event,
                conversationId = eventData.conversationId,
                messageId = eventData.messageId,
                createdAt = eventData.createdAt,
                taskId = eventData.taskId,
                workflowRunId = eventData.workflowRunId,
                files = eventData.data?.files,
                workflowId = eventData.data?.workflowId,
                outputs = eventData.data?.outputs,
                status = eventData.data?.status,
                error = eventData.data?.error,
                elapsedTime = eventData.data?.elapsedTime,
                finishedAt = eventData.data?.finishedAt,
                totalTokens = eventData.data?.totalTokens,
                totalSteps = eventData.data?.totalSteps,
                createdBy = eventData.data?.createdBy,
                exceptionsCount = eventData.data?.exceptionsCount
            )
            
            is YjFinishEventData -> ChatWebSocketData(
                event = eventData.event,
                conversationId = eventData.conversationId,
                messageId = eventData.messageId,
                createdAt = eventData.createdAt,
                taskId = eventData.taskId,
                workflowRunId = eventData.workflowRunId,
                requestId = eventData.data?.requestId,
                provider = eventData.data?.provider,
                content = eventData.data?.content,
                contentType = eventData.data?.contentType,
                needMore = eventData.data?.needMore,
                promptOptions = eventData.data?.promptOptions,
                sceneNum = eventData.data?.sceneNum,
                integralCostState = eventData.data?.integralCostState,
                integralCost = eventData.data?.integralCost,
                contextId = eventData.data?.contextId,
                option = eventData.data?.option
            )
            
            is MessageEndEventData -> ChatWebSocketData(
                event = eventData.event,
                conversationId = eventData.conversationId,
                messageId = eventData.messageId,
                createdAt = eventData.createdAt,
                taskId = eventData.taskId,
                id = eventData.id,
                metadata = eventData.metadata,
                files = eventData.files
            )
        }
    }
    
    /**
     * 安全地提取标题（如果存在）
     */
    fun extractTitle(eventData: ChatWebSocketEventData): String? {
        // Only node-started and node-finished events supply a title here. Every other kind, and a
        // node event whose data is null, yields null, so callers should read null as "no title"
        // rather than as an error.
        return when (eventData) {
            is NodeStartedEventData -> eventData.data?.title
            is NodeFinishedEventData -> eventData.data?.title
            else -> null
        }
    }
    
    /**
     * 安全地提取回答内容（如果存在）
     */
    fun extractAnswer(eventData: ChatWebSocketEventData): String? {
        // Only MessageEventData answers are returned. Text carried by other kinds, such as
        // YjFinish content or workflow outputs, is not reported, so a null result does not mean
        // the event has no text.
        return when (eventData) {
            is MessageEventData -> eventData.answer
            else -> null
        }
    }
    
    /**
     * 检查事件类型
     */
    fun isNodeStartedEvent(eventData: ChatWebSocketEventData): Boolean {
        // Each is* helper is a plain class check that does not look at any fields, so an event of
        // the matching class counts even when its data payload is null.
        return eventData is NodeStartedEventData
    }
    
    fun isMessageEvent(eventData: ChatWebSocketEventData): Boolean {
        return eventData is MessageEventData
    }
    
    fun isNodeFinishedEvent(eventData: ChatWebSocketEventData): Boolean {
        return eventData is NodeFinishedEventData
    }
    
    fun isWorkflowStartedEvent(eventData: ChatWebSocketEventData): Boolean {
        return eventData is WorkflowStartedEventData
    }
    
    fun isWorkflowFinishedEvent(eventData: ChatWebSocketEventData): Boolean {
        return eventData is WorkflowFinishedEventData
    }
    
    /**
     * Matches the yj_finish kind, whose payload adaptToLegacyFormat maps into content, needMore,
     * promptOptions and the integral cost fields.
     */
    fun isYjFinishEvent(eventData: ChatWebSocketEventData): Boolean {
        return eventData is YjFinishEventData
    }
    
    fun isMessageEndEvent(eventData: ChatWebSocketEventData): Boolean {
        // Matches message-end events only: a MessageEventData returns false here, even though its
        // event name shares the message prefix, and true from isMessageEvent.
        return eventData is MessageEndEventData
    }
}
