/*
 * Turns a Throwable into a user-facing message based on its exception type.
 */
package com.evdanex.roadtravel.ui.components.paginglazrycolumn

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

// 友好的错误信息转换
fun Throwable.toUserFriendlyMessage(): String {
    // Both specific subtypes must come before IOException, which would also match them; any other
    // error uses its own message or a default.
    return when (this) {
        is UnknownHostException -> "网络连接失败，请检查网络设置"
        is SocketTimeoutException -> "请求超时，请稍后重试"
        is IOException -> "网络异常，请稍后重试"
        else -> this.message ?: "未知错误"
    }
}
