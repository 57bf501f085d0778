/*
 * Holds an immutable snapshot of whether a permission request is in progress, along with its
 * permissions, id, reason and start time. IDLE is the shared default, with every field left at its
 * default, and requesting builds the in-progress form.
 */
package com.evdanex.roadtravel.basiclibrary.permission.core

/**
 * 权限请求状态数据类
 */
data class PermissionRequestingState(
    val isRequesting: Boolean = false,
    val permissions: List<String> = emptyList(),
    val requestId: String = "",
    val requestReason: String = "",
    val startTime: Long = 0L
) {
    companion object {
        /**
         * 空闲状态
         */
        val IDLE: PermissionRequestingState = PermissionRequestingState()
        
        /**
         * 创建请求中状态
         */
        fun requesting(
            permissions: List<String>,
            requestId: String,
            requestReason: String = ""
        ): PermissionRequestingState {
            // startTime is read from System.currentTimeMillis here, so it records when requesting
            // was called, in wall-clock milliseconds.
            return PermissionRequestingState(
                isRequesting = true,
                permissions = permissions,
                requestId = requestId,
                requestReason = requestReason,
                startTime = System.currentTimeMillis()
            )
        }
    }
}
