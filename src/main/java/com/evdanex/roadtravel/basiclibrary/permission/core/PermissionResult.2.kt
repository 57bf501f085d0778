package com.evdanex.roadtravel.basiclibrary.permission.core

/**
 * 权限请求结果成功处理扩展
 */
inline fun PermissionResult.onSuccess(action: (PermissionResult.Granted) -> Unit): PermissionResult {
    // Each extension returns the same result, so calls chain, e.g. result.onSuccess { }.onDenied {
    // }. Only the matching action runs.
    if (this is PermissionResult.Granted) {
        action(this)
    }
    return this
}

/**
 * 权限请求结果失败处理扩展
 */
inline fun PermissionResult.onFailure(action: (PermissionResult) -> Unit): PermissionResult {
    // Whether a result counts as a failure is decided by isFailure().
    if (isFailure()) {
        action(this)
    }
    return this
}

/**
 * 权限请求被拒绝处理扩展
 */
inline fun PermissionResult.onDenied(action: (PermissionResult.Denied) -> Unit): PermissionResult {
    if (this is PermissionResult.Denied) {
        action(this)
    }
    return this
}

/**
 * 权限请求错误处理扩展
 */
inline fun PermissionResult.onError(action: (PermissionResult.Error) -> Unit): PermissionResult {
    if (this is PermissionResult.Error) {
        action(this)
    }
    return this
}
