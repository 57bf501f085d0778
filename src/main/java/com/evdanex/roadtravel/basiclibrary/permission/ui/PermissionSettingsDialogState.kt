/*
 * Holds Compose-observable state for a dialog that sends the user to system settings for denied
 * permissions. show() stores the permissions, title, message and two callbacks, and sets
 * visibility last. navigateToSettings() and dismiss() each run their callback and then hide.
 * hide() clears only visibility, so permissions, texts and callbacks keep their last values until
 * the next show().
 */
package com.evdanex.roadtravel.basiclibrary.permission.ui

import androidx.compose.runtime.mutableStateOf

/**
 * 权限设置对话框状态管理
 * 
 * 用于管理跳转到系统设置对话框的显示状态、权限列表和用户交互回调。
 * 提供显示和隐藏对话框的方法，以及跳转到设置和取消操作的处理。
 */
class PermissionSettingsDialogState {
    
    private val _isVisible = mutableStateOf(false)
    private val _permissions = mutableStateOf<List<String>>(emptyList())
    private val _title = mutableStateOf("")
    private val _message = mutableStateOf("")
    private val _onNavigateToSettings = mutableStateOf<(() -> Unit)?>(null)
    private val _onDismiss = mutableStateOf<(() -> Unit)?>(null)
    
    /**
     * 获取对话框可见状态
     */
    val isVisible: Boolean get() = _isVisible.value
    
    /**
     * 获取权限列表
     */
    val permissions: List<String> get() = _permissions.value
    
    /**
     * 获取对话框标题
     */
    val title: String get() = _title.value
    
    /**
     * 获取对话框消息
     */
    val message: String get() = _message.value
    
    /**
     * 显示权限设置对话框
     * 
     * @param permissions 被永久拒绝的权限列表
     * @param title 对话框标题
     * @param message 对话框消息
     * @param onNavigateToSettings 跳转到设置回调
     * @param onDismiss 用户取消回调
     */
    fun show(
        permissions: List<String>,
        title: String = "权限设置",
        message: String? = null,
        onNavigateToSettings: () -> Unit,
        onDismiss: () -> Unit
    ) {
        _permissions.value = permissions
        _title.value = title
        // A null message is replaced by text built from the permission list, so the message getter
        // never returns null.
        _message.value = message ?: generateSettingsMessage(permissions)
        _onNavigateToSettings.value = onNavigateToSettings
        _onDismiss.value = onDismiss
        _isVisible.value = true
    }
    
    /**
     * 隐藏权限设置对话框
     */
    fun hide() {
        _isVisible.value = false
    }
    
    /**
     * 处理跳转到设置操作
     */
    fun navigateToSettings() {
        // The callback runs before hiding, and it stays stored afterwards, so a later call invokes
        // it again.
        _onNavigateToSettings.value?.invoke()
        hide()
    }
    
    /**
     * 处理用户取消操作
     */
    fun dismiss() {
        _onDismiss.value?.invoke()
        hide()
    }
}
