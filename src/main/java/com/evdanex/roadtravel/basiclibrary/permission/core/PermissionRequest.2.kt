package com.evdanex.roadtravel.basiclibrary.permission.core

/**
 * 权限申请请求数据类
 */
data class PermissionRequest(
    val permissions: List<String>,
    val config: PermissionRequestConfig,
    val callback: ((Map<String, Boolean>) -> Unit)? = null,
    val timestamp: Long = System.currentTimeMillis(),
    val source: String? = null // 调用来源，用于调试
) {
    /**
     * 获取请求的唯一标识
     */
    fun getRequestId(): String {
        // Example: [CAMERA, RECORD_AUDIO] at 1000 gives "CAMERA,RECORD_AUDIO_1000". The same
        // permissions built in the same millisecond get the same id.
        return "${permissions.joinToString(",")}_${timestamp}"
    }
    
    /**
     * 检查是否包含指定权限
     */
    fun containsPermission(permission: String): Boolean {
        return permissions.contains(permission)
    }
}

/**
 * 权限申请构建器
 */
fun permissionRequest(block: PermissionRequestBuilder.() -> Unit): PermissionRequest {
    val builder = PermissionRequestBuilder()
    builder.block()
    return builder.build()
}
