package com.evdanex.roadtravel.ui.activities.login.screen

/**
 * Fields a given type does not use keep their empty-string defaults.
 */
private data class PendingLoginAction(
    val type: PendingLoginType,
    val phone: String = "",
    val code: String = "",
    val username: String = "",
    val password: String = ""
)

private enum class PendingLoginType {
    PHONE_CODE,
    ACCOUNT_PASSWORD,
    WECHAT
}
