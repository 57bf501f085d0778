package com.evdanex.roadtravel.ui.activities.aichat

import com.evdanex.roadtravel.ui.activities.aichat.models.ChatWebSocketResponse
import kotlinx.coroutines.flow.FlowCollector

    // 监听WebSocket响应
    internal fun AIChatViewModel.webSocketResponseCollector() =
        FlowCollector<ChatWebSocketResponse> { response ->
            handleWebSocketResponse(response)
        }
