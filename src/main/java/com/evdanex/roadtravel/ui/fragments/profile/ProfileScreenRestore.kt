package com.evdanex.roadtravel.ui.fragments.profile

import com.evdanex.roadtravel.basiclibrary.auth.wechat.WeChatUserManager
import com.evdanex.roadtravel.basiclibrary.logger.LogManager

/**
 * Restaure l'état de connexion depuis wechatUserManager et charge les infos utilisateur si connecté
 */
suspend fun restoreProfileLoginState(
    wechatUserManager: WeChatUserManager,
    stateViewModel: ProfileViewModel
) {
    // Server data is refreshed only when a WeChat login exists; otherwise the page keeps its
    // current state.
    val isLoggedIn = wechatUserManager.isWeChatLoggedIn()
    LogManager.d("ProfileScreen", "页面恢复，当前登录状态: $isLoggedIn")
    if (isLoggedIn) {
        LogManager.d("ProfileScreen", "页面恢复且用户已登录，刷新服务端数据")
        // 这里调用viewModel的刷新用户信息方法
        stateViewModel.refreshUserInfo()
    }
}
