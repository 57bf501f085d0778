/*
 * Records which login method is waiting to run and its inputs; fields the method does not use stay
 * as empty strings.
 */
package com.evdanex.roadtravel.ui.activities.login.screen

internal data class PendingLoginAction(
    val type: PendingLoginType,
    val phone: String = "",
    val code: String = "",
    val username: String = "",
    val password: String = ""
)

internal enum class PendingLoginType {
    PHONE_CODE,
    ACCOUNT_PASSWORD,
    WECHAT
}
