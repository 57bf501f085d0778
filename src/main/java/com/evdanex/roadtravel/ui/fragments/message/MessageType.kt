/*
 * Lists the message kinds, each carrying a Chinese label in displayName.
 */
package com.evdanex.roadtravel.ui.fragments.message

/**
 * 消息类型
 */
enum class MessageType(val displayName: String) {
    TEXT("文本"),
    SYSTEM("系统通知"),
    AI_PLAN("AI规划"),
    CUSTOMER_SERVICE("客服"),
    REMINDER("提醒"),
    PROMOTION("优惠活动")
}
