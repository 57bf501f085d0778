package com.evdanex.roadtravel.basiclibrary.permission.ui

import androidx.compose.runtime.mutableStateOf

/**
 * 权限说明对话框状态管理
 * 
 * 用于管理权限说明对话框的显示状态、权限列表和用户交互回调。
 * 提供显示和隐藏对话框的方法，以及确认和取消操作的处理。
 */
class PermissionRationaleDialogState {
    
    /**
     * Each field is Compose state, so composables that read these getters recompose when show or
     * hide changes them.
     */
    private val _isVisible = mutableStateOf(false)
    private val _permissions = mutableStateOf<List<String>>(emptyList())
    private val _title = mutableStateOf("")
    private val _message = mutableStateOf("")
    private val _onConfirm = mutableStateOf<(() -> Unit)?>(null)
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
     * 显示权限说明对话框
     * 
     * @param permissions 需要说明的权限列表
     * @param title 对话框标题
     * @param message 对话框消息
     * @param onConfirm 用户确认回调
     * @param onDismiss 用户取消回调
     */
    fun show(
        permissions: List<String>,
        title: String = "权限申请",
        message: String? = null,
        onConfirm: () -> Unit,
        onDismiss: () -> Unit
    ) {
        _permissions.value = permissions
        _title.value = title
        // A null message is replaced by text generated from the permission list; an empty string
        // is kept as given.
        _message.value = message ?: generatePermissionMessage(permissions)
        _onConfirm.value = onConfirm
        _onDismiss.value = onDismiss
        // Visibility is set last, after the content and callbacks it displays are stored.
        _isVisible.value = true
    }
    
    /**
     * 隐藏权限说明对话框
     */
    fun hide() {
        // Only visibility resets; the list, text and callbacks keep their last values until the
        // next show.
        _isVisible.value = false
    }
    
    /**
     * 处理用户确认操作
     */
    fun confirm() {
        // The callback runs before hide, so it still sees the dialog as visible.
        _onConfirm.value?.invoke()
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
