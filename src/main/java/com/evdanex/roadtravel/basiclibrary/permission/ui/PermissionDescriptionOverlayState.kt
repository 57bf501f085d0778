package com.evdanex.roadtravel.basiclibrary.permission.ui

import androidx.compose.runtime.mutableStateOf

import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionRequestingState

/**
 * 权限描述浮层状态管理类
 *
 * 用于管理权限描述浮层的显示状态，包括权限列表、请求 ID 和请求原因等信息。
 * 提供显示和隐藏浮层的方法，以便在权限请求过程中与用户进行交互。
 *
 * ## 功能特点
 * - **状态管理**: 管理浮层的显示/隐藏状态
 * - **权限信息**: 存储待请求的权限列表和请求原因
 */
class PermissionDescriptionOverlayState {
    /**
     * 请求状态持有者
     *
     * 使用 Compose MutableState 存储当前的请求状态。
     * 当请求为 IDLE 时表示浮层未显示。
     */
    private val requestingStateHolder = mutableStateOf<com.evdanex.roadtravel.basiclibrary.permission.core.PermissionRequestingState>(com.evdanex.roadtravel.basiclibrary.permission.core.PermissionRequestingState.IDLE)

    /**
     * 显示权限描述浮层，等待用户确认
     *
     * 将浮层状态设置为请求状态，使浮层显示在界面上，
     * 等待用户确认或取消权限请求。
     *
     * @param permissions 待请求的权限列表（如 ["android.permission.CAMERA"]）
     * @param requestId 请求的唯一标识符，用于关联请求和浮层
     * @param requestReason 请求原因或目的（用于向用户解释为什么需要此权限），
     *                      默认为空字符串
     */
    fun showOverlay(permissions: List<String>, requestId: String, requestReason: String = "") {
        // Each call replaces the previous request in the MutableState rather than queuing it, so
        // only the latest permissions and requestId stay visible. Composables reading
        // requestingState recompose on this write.
        requestingStateHolder.value = PermissionRequestingState.requesting(permissions, requestId, requestReason)
    }

    /**
     * 隐藏权限描述浮层
     *
     * 将浮层状态设置为 IDLE，使浮层从界面上消失。
     */
    fun hideOverlay() {
        // IDLE is the hidden state. Calling this while already IDLE writes an equal value, which
        // the default structural equality policy ignores without triggering recomposition.
        requestingStateHolder.value = PermissionRequestingState.IDLE
    }

    /**
     * 获取当前的权限请求状态
     *
     * 可用于观察状态变化，以便根据状态显示或隐藏浮层。
     *
     * ## 返回值说明
     * - 当浮层显示时，返回包含权限列表和请求信息的请求状态
     * - 当浮层隐藏时，返回 IDLE 状态
     *
     * @return 当前的权限请求状态
     */
    val requestingState: PermissionRequestingState
        get() = requestingStateHolder.value
}
