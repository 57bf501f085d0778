package com.evdanex.roadtravel.basiclibrary.navigation.webview

/**
 * WebView页面信息
 * 用于存储页面的URL、标题等信息
 */
data class WebPageInfo(
    val url: String,
    val title: String,
    val timestamp: Long = System.currentTimeMillis()
)
