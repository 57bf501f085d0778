/*
 * Holds Compose-observable state for a permission rationale dialog. show() stores the permissions,
 * an optional title and message, and the two callbacks, then sets isVisible so the UI recomposes.
 * confirm() and dismiss() run their callback and then call hide(), which resets every field, so
 * the callbacks passed to one show() fire at most once.
 */
package com.evdanex.roadtravel.basiclibrary.permission.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 权限说明对话框状态管理
 * 
 * 用于管理权限说明对话框的显示状态、权限列表和用户交互回调。
 * 提供显示和隐藏对话框的方法，以及确认和取消操作的处理。
 */
class PermissionRationaleDialogState {
    var isVisible by mutableStateOf(false)
        private set
    
    private var _permissions by mutableStateOf(emptyList<String>())
    val permissions: List<String> get() = _permissions
    
    private var _title: String? by mutableStateOf(null)
    /**
     * A fixed default title is used when show() got null or after hide() cleared it.
     */
    val title: String get() = _title ?: "权限申请"
    
    private var _message: String? by mutableStateOf(null)
    val message: String? get() = _message
    
    private var onConfirmCallback: (() -> Unit)? = null
    private var onDismissCallback: (() -> Unit)? = null
    
    /**
     * 显示权限说明对话框
     */
    fun show(
        permissions: List<String>,
        title: String? = null,
        message: String? = null,
        onConfirm: () -> Unit,
        onDismiss: () -> Unit
    ) {
        _permissions = permissions
        _title = title
        _message = message
        onConfirmCallback = onConfirm
        onDismissCallback = onDismiss
        isVisible = true
    }
    
    /**
     * 隐藏权限说明对话框
     */
    fun hide() {
        isVisible = false
        _permissions = emptyList()
        _title = null
        _message = null
        onConfirmCallback = null
        onDismissCallback = null
    }
    
    /**
     * 确认操作
     */
    internal fun confirm() {
        // The callback runs before hide(), so it can still read permissions and title before they
        // are reset.
        onConfirmCallback?.invoke()
        hide()
    }
    
    /**
     * 取消操作
     */
    internal fun dismiss() {
        onDismissCallback?.invoke()
        hide()
    }
}
