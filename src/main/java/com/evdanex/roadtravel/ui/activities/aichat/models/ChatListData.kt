package com.evdanex.roadtravel.ui.activities.aichat.models

/**
 * 聊天列表数据
 */
data class ChatListData(
    val list: List<ListData>
)
