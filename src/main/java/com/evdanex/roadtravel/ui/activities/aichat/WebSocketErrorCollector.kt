/*
 * Builds a collector that logs each WebSocket error string and shows it to the user with a
 * connection-error prefix.
 */
package com.evdanex.roadtravel.ui.activities.aichat

import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import kotlinx.coroutines.flow.FlowCollector

private const val TAG = "AIChatViewModel"

    // 监听WebSocket错误
    internal fun AIChatViewModel.webSocketErrorCollector() =
        FlowCollector<String> { error ->
            LogManager.e(TAG, "WebSocket错误: $error")
            showError("连接错误: $error")
        }
