package com.evdanex.roadtravel.ui.activities.login

import com.evdanex.roadtravel.basiclibrary.mvvm.state.UiState

/**
 * 登录UI状态
 */
data class LoginUiState(
    val loginState: UiState<LoginResult> = UiState.Idle,
    val isWeChatInstalled: Boolean = false,
    val errorMessage: String? = null
)
