package com.evdanex.roadtravel.ui.activities.aichat.websocket

/**
 * Four states; ERROR is kept apart from a plain DISCONNECTED.
 */
enum class ChatConnectionState {
    DISCONNECTED,  // 断开连接
    CONNECTING,    // 连接中
    CONNECTED,     // 已连接
    ERROR          // 连接错误
}
