/*
 * Models the outcome of a permission request as one of five sealed cases, each carrying the
 * permissions, the request id and a timestamp that defaults to construction time. isSuccess is
 * true only for Granted, so Denied, Cancelled, Error and Timeout all count as failures. Denied
 * derives its permission list from its three lists, merged in granted, denied, permanently-denied
 * order with duplicates removed. The inline extensions at the end test which case this is, run a
 * callback on a match, and return the same result so that calls such as
 * result.onSuccess{...}.onDenied{...} can be chained.
 */
package com.evdanex.roadtravel.basiclibrary.permission.core

/**
 * 权限请求结果密封类
 */
sealed class PermissionResult {
    /**
     * 权限请求成功（全部授予）
     */
    data class Granted(
        override val permissions: List<String>,
        override val requestId: String,
        override val timestamp: Long = System.currentTimeMillis()
    ) : PermissionResult() {
        /**
         * 是否为单个权限请求
         */
        fun isSinglePermission(): Boolean = permissions.size == 1

        /**
         * 获取权限名称（单个权限）
         */
        fun getFirstPermission(): String? = permissions.firstOrNull()
    }

    /**
     * 权限被拒绝（部分或全部拒绝）
     */
    data class Denied(
        val deniedPermissions: List<String>,
        val grantedPermissions: List<String> = emptyList(),
        val permanentlyDeniedPermissions: List<String> = emptyList(),
        override val requestId: String,
        override val timestamp: Long = System.currentTimeMillis()
    ) : PermissionResult() {
        /**
         * 是否全部拒绝
         */
        val allDenied: Boolean
            get() = grantedPermissions.isEmpty()

        /**
         * 是否部分拒绝
         */
        val partiallyDenied: Boolean
            get() = grantedPermissions.isNotEmpty() && deniedPermissions.isNotEmpty()

        /**
         * 是否有权限被永久拒绝
         */
        val hasPermanentlyDenied: Boolean
            get() = permanentlyDeniedPermissions.isNotEmpty()

        /**
         * 授予、拒绝和永久拒绝的权限（去重）
         */
        override val permissions: List<String>
            get() = (grantedPermissions + deniedPermissions + permanentlyDeniedPermissions).distinct()

        /**
         * 获取所有权限（包括授予和拒绝的）
         */
        fun getAllPermissions(): List<String> = permissions
    }

    /**
     * 权限请求被取消
     */
    data class Cancelled(
        override val permissions: List<String>,
        override val requestId: String,
        val reason: String? = null,
        override val timestamp: Long = System.currentTimeMillis()
    ) : PermissionResult()

    /**
     * 权限请求错误
     */
    data class Error(
        override val permissions: List<String>,
        override val requestId: String,
        val error: Throwable,
        override val timestamp: Long = System.currentTimeMillis()
    ) : PermissionResult() {
        /**
         * 获取错误消息
         */
        fun getErrorMessage(): String = error.message ?: "未知错误"
    }

    /**
     * 权限请求超时
     */
    data class Timeout(
        override val permissions: List<String>,
        override val requestId: String,
        val timeoutMillis: Long,
        override val timestamp: Long = System.currentTimeMillis()
    ) : PermissionResult()

    /**
     * 是否成功
     */
    fun isSuccess(): Boolean = this is Granted

    /**
     * 是否失败
     */
    fun isFailure(): Boolean = !isSuccess()

    /**
     * 获取相关的权限列表
     */
    abstract val permissions: List<String>

    /**
     * 获取请求ID
     */
    abstract val requestId: String

    /**
     * 获取时间戳
     */
    abstract val timestamp: Long
}

/**
 * 权限请求结果成功处理扩展
 */
inline fun PermissionResult.onSuccess(action: (PermissionResult.Granted) -> Unit): PermissionResult {
    // The smart cast lets action receive Granted directly, and any other case passes through
    // without the callback being called.
    if (this is PermissionResult.Granted) {
        action(this)
    }
    return this
}

/**
 * 权限请求结果失败处理扩展
 */
inline fun PermissionResult.onFailure(action: (PermissionResult) -> Unit): PermissionResult {
    // Runs for every non-Granted case, including Cancelled and Timeout, and hands over the base
    // type because the concrete case varies.
    if (isFailure()) {
        action(this)
    }
    return this
}

/**
 * 权限请求被拒绝处理扩展
 */
inline fun PermissionResult.onDenied(action: (PermissionResult.Denied) -> Unit): PermissionResult {
    // Only Denied triggers action, and a Denied with some grants still matches, so check
    // partiallyDenied or allDenied inside the callback to tell the two apart.
    if (this is PermissionResult.Denied) {
        action(this)
    }
    return this
}

/**
 * 权限请求错误处理扩展
 */
inline fun PermissionResult.onError(action: (PermissionResult.Error) -> Unit): PermissionResult {
    // Error is also matched by onFailure, so registering both runs two callbacks for one error
    // result.
    if (this is PermissionResult.Error) {
        action(this)
    }
    return this
}
