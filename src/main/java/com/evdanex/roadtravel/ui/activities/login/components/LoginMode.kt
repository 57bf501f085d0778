/*
 * Names two login modes: phone code, or account and password.
 */
package com.evdanex.roadtravel.ui.activities.login.components

internal enum class LoginMode {
  PHONE_CODE,
  ACCOUNT_PASSWORD,
}
