package com.evdanex.roadtravel.ui.activities.aichat

import android.content.Context
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.base.BaseViewModel
import com.evdanex.roadtravel.basiclibrary.mvvm.extensions.safeLaunch
import com.evdanex.roadtravel.basiclibrary.network.NetworkManager
import com.evdanex.roadtravel.ui.activities.aichat.models.ChatWebSocketResponse
import kotlinx.coroutines.flow.MutableStateFlow

class AIChatViewModel : BaseViewModel<AIChatUiState>() {
    /**
     * The application context is kept instead of an Activity context, so it does not hold onto an
     * Activity.
     */
    private val context: Context = application.applicationContext

    private val _isStreaming = MutableStateFlow(false)
    private val _isThinking = MutableStateFlow(false)

    // 收藏详情按 aiReqId 缓存
    private val _planDetailByAiReqId = MutableStateFlow<Map<String, com.evdanex.roadtravel.ui.activities.plan.models.PlanDetailData>>(emptyMap())

    /**
     * 处理当前会话过期错误（900018）
     * 自动开始新对话并提示用户
     */
    private fun handleSessionExpiredError(message: String) {
        LogManager.w("AIChatViewModel", "WebSocket收到会话过期错误(900018): $message，自动开始新对话")

        safeLaunch {
            try {
                // 停止当前的思考和流式输出状态
                _isThinking.value = false
                _isStreaming.value = false

                // 显示提示信息
                showToast("会话已过期，已为您开启新的对话")

                // 开始新对话
                startNewConversation()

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
    private fun handleBindPhoneRequiredError(message: String) {
        LogManager.w("AIChatViewModel", "WebSocket收到需要绑定手机号错误(900022): $message，断开连接并弹出绑定手机号弹窗")

        safeLaunch {
            try {
                // 断开WebSocket连接
                disconnectWebSocket()

                // 停止当前的思考和流式输出状态
                _isThinking.value = false
                _isStreaming.value = false

                // 更新UI状态
                updateState { it.copy(
                    error = "需要绑定手机号，已断开连接"
                ) }

                // 发送弹窗事件
                val dialogMessage = message.ifEmpty { "对话需要绑定手机号" }
                val event = com.evdanex.roadtravel.common.events.AppEvent.ShowBindPhoneDialog(
                    message = dialogMessage,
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
    private fun handleWebSocketResponse(response: ChatWebSocketResponse) {
        safeLaunch { handleWebSocketResponseBody(response, this@AIChatViewModel) }
    }

    /**
     * 收藏行程
     */
    fun collectPlan(aiReqid: String) {
        safeLaunch {
            try {
                val apiService = NetworkManager.getApiService(context)
                // 调用收藏接口
                apiService.collectPlan(aiReqid)
                
                // 重新获取详情以刷新状态
                val detailResp = apiService.getPlanDetail(0, aiReqid, 1)
                // A response with null data keeps the old cached detail instead of removing it.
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
                // Only details already cached by aiReqId can be refreshed here. If several entries
                // share this planId, only the first one found is updated.
                val targetEntry = currentList.entries.find { it.value.planId == planId }
                val aiReqId = targetEntry?.key

                // If no cached detail has this planId, the server call has still run, but the
                // cache is left unchanged.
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
}
