/*
 * Builds up a chat message as it streams in. appendContent writes into the StringBuilders in place
 * and returns a copy with a new client timestamp; copy shares those builders, so every copy sees
 * the same text. markComplete returns a completed copy that carries the given metadata.
 */
package com.evdanex.roadtravel.ui.activities.aichat.models

data class StreamingMessage(
 val messageId: String,
 val conversationId: String,
 val content: StringBuilder = StringBuilder(),
 val originalContent: StringBuilder = StringBuilder(),
 val isComplete: Boolean = false,
 val serverTimestamp: Long? = null, // 服务器提供的时间戳（优先使用）
 val clientTimestamp: Long = System.currentTimeMillis(), // 客户端时间戳（获取消息时的时间戳）
 val receiveOrder: Long = 0L, // 消息接收顺序
 val thinkingContent: String = "", // 思考内容
 val thinkingStartTime: Long = System.currentTimeMillis(),
 val thinkingEndTime: Long? = null,
 val metadata: ChatMetadata? = null, // 消息元数据
 val replyOptions: List<ReplyOption> = emptyList(), // 回复选项列表
 val hasReplyKeyword: Boolean = false, // 标记消息是否包含回复关键字
) {

 /**
  * 追加内容块
  */
 fun appendContent(text: String): StreamingMessage {
  content.append(text)
  originalContent.append(text)
  // Only clientTimestamp changes, and that moves the sort key only while serverTimestamp is null.
  return copy(
   // content和originalContent 已经在此copy之前被改了，不需要在重复了
   clientTimestamp = System.currentTimeMillis()
  )
 }

 /**
  * 完成消息
  */
 fun markComplete(metadata: ChatMetadata? = null): StreamingMessage {
  // Calling this without an argument sets any earlier metadata to null.
  return copy(
   isComplete = true,
   metadata = metadata
  )
 }

 /**
  * 获取当前完整内容
  */
 fun getCurrentContent(): String = content.toString()

 fun getSortTimestamp(): Long {
  // 优先使用服务器时间戳，否则使用客户端时间戳
  return serverTimestamp ?: clientTimestamp
 }
 
 /**
  * 获取当前原始内容
  */
 fun getOriginalContent(): String {
  return originalContent.toString()
 }

 /**
  * 获取思考持续时间（秒）
  * 如果思考未结束，则使用当前时间计算
  */
 fun getThinkingDurationSeconds(): Int {
  val endTime = thinkingEndTime ?: System.currentTimeMillis()
  val durationMs = endTime - thinkingStartTime
  // Integer division truncates, so 2500 ms gives 2, while 400 ms gives 0 and is raised to 1.
  return (durationMs / 1000).toInt().coerceAtLeast(1) // 最少显示1秒
 }
}
