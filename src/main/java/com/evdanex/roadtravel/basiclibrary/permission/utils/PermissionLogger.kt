/*
 * Turns permission-flow events into text and passes them to LogManager, each at a fixed severity.
 * The four level methods d, i, w and e check PermissionConfig.getEnableLogging() on every call and
 * put the tag in square brackets before the message, so a change to that flag takes effect on the
 * next call. The event helpers further down call LogManager directly, with no tag and without
 * consulting that flag. The object keeps no state of its own.
 */
package com.evdanex.roadtravel.basiclibrary.permission.utils

import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.permission.config.PermissionConfig

/**
 * 功能：权限框架日志工具类 - 统一处理权限相关的日志输出
 */
object PermissionLogger {

    /**
     * 输出调试日志
     */
    fun d(tag: String, message: String) {
        if (PermissionConfig.getEnableLogging()) {
            // For example, d("Req", "start") passes "[Req] start" to LogManager.
            LogManager.d("[$tag] $message")
        }
    }

    /**
     * 输出信息日志
     */
    fun i(tag: String, message: String) {
        if (PermissionConfig.getEnableLogging()) {
            LogManager.i("[$tag] $message")
        }
    }

    /**
     * 输出警告日志
     */
    fun w(tag: String, message: String) {
        if (PermissionConfig.getEnableLogging()) {
            LogManager.w("[$tag] $message")
        }
    }

    /**
     * 输出错误日志
     */
    fun e(tag: String, message: String, throwable: Throwable? = null) {
        if (PermissionConfig.getEnableLogging()) {
            // A non-null throwable goes to the LogManager overload that takes it first. A null one
            // falls back to the text-only overload, so no empty error part is logged.
            if (throwable != null) {
                LogManager.e(throwable, "[$tag] $message")
            } else {
                LogManager.e("[$tag] $message")
            }
        }
    }

    /**
     * 记录权限请求开始
     */
    fun logPermissionRequestStart(permissions: List<String>, requestId: String, source: String? = null) {
        // A null source gives an empty suffix, so the line reads "开始权限请求 - 权限: ..." with no source
        // part.
        val sourceInfo = source?.let { " (来源: $it)" } ?: ""
        LogManager.i("开始权限请求$sourceInfo - 权限: $permissions, 请求ID: $requestId")
    }

    /**
     * 记录权限请求结果
     */
    fun logPermissionRequestResult(
        permissions: List<String>,
        grantedPermissions: List<String>,
        deniedPermissions: List<String>,
        requestId: String
    ) {
        // The branch order decides the edge cases. An empty denied list is tested first, so if
        // both lists are empty it still logs the all-granted message at info level. The all-denied
        // warning needs a non-empty denied list and an empty granted list. Any mix of the two
        // falls to the partial branch, which prints the split lists instead of the full request.
        when {
            deniedPermissions.isEmpty() -> {
                LogManager.i("权限请求成功 - 所有权限已授予: $permissions, 请求ID: $requestId")
            }
            grantedPermissions.isEmpty() -> {
                LogManager.w("权限请求失败 - 所有权限被拒绝: $permissions, 请求ID: $requestId")
            }
            else -> {
                LogManager.w("权限请求部分成功 - 已授予: $grantedPermissions, 被拒绝: $deniedPermissions, 请求ID: $requestId")
            }
        }
    }

    /**
     * 记录权限检查结果
     */
    fun logPermissionCheck(permission: String, isGranted: Boolean) {
        LogManager.d("权限检查 - $permission: ${if (isGranted) "已授予" else "未授予"}")
    }

    /**
     * 记录权限说明对话框显示
     */
    fun logRationaleDialogShown(permissions: List<String>) {
        LogManager.i("显示权限说明对话框 - 权限: $permissions")
    }

    /**
     * 记录权限说明对话框结果
     */
    fun logRationaleDialogResult(permissions: List<String>, userAccepted: Boolean) {
        // Only the boolean is turned into wording; the permissions list is printed as its default
        // toString.
        val result = if (userAccepted) "用户同意" else "用户拒绝"
        LogManager.i("权限说明对话框结果 - $result, 权限: $permissions")
    }

    /**
     * 记录设置引导对话框显示
     */
    fun logSettingsDialogShown(permissions: List<String>) {
        LogManager.i("显示设置引导对话框 - 权限: $permissions")
    }

    /**
     * 记录设置引导对话框结果
     */
    fun logSettingsDialogResult(permissions: List<String>, userNavigated: Boolean) {
        val result = if (userNavigated) "用户前往设置" else "用户取消"
        LogManager.i("设置引导对话框结果 - $result, 权限: $permissions")
    }

    /**
     * 记录权限永久拒绝情况
     */
    fun logPermissionPermanentlyDenied(permissions: List<String>) {
        LogManager.w("权限被永久拒绝 - $permissions")
    }

    /**
     * 记录权限请求取消
     */
    fun logPermissionRequestCancelled(permissions: List<String>, requestId: String, reason: String? = null) {
        // A null reason leaves no trailing " - 原因:" part, following the same pattern as the source
        // suffix above.
        val reasonInfo = reason?.let { " - 原因: $it" } ?: ""
        LogManager.w("权限请求被取消 - 权限: $permissions, 请求ID: $requestId$reasonInfo")
    }

    /**
     * 记录权限请求异常
     */
    fun logPermissionRequestError(permissions: List<String>, requestId: String, error: Throwable) {
        // The error object goes to LogManager as its own argument rather than being formatted into
        // the text.
        LogManager.e(error, "权限请求出错 - 权限: $permissions, 请求ID: $requestId")
    }

    /**
     * 记录权限请求超时
     */
    fun logPermissionRequestTimeout(permissions: List<String>, requestId: String, timeoutMillis: Long) {
        // The raw millisecond count is printed with "ms" appended, so 5000 shows as "5000ms".
        LogManager.w("权限请求超时 - 权限: $permissions, 请求ID: $requestId, 超时时间: ${timeoutMillis}ms")
    }

    /**
     * 记录权限框架初始化
     */
    fun logFrameworkInitialized() {
        LogManager.i("权限框架初始化完成")
    }

    /**
     * 记录权限框架销毁
     */
    fun logFrameworkDestroyed() {
        LogManager.i("权限框架已销毁")
    }

    /**
     * 记录权限检查器创建
     */
    fun logCheckerCreated(checkerType: String) {
        LogManager.d("创建权限检查器 - 类型: $checkerType")
    }

    /**
     * 记录权限配置信息
     */
    fun logRequestConfig(config: String) {
        LogManager.d("权限申请配置 - $config")
    }

    /**
     * 记录UI相关事件
     */
    fun logUIEvent(event: String, details: String? = null) {
        // The same null-to-empty suffix rule applies to details here and to context in
        // logUserInteraction.
        val detailsInfo = details?.let { " - $it" } ?: ""
        LogManager.d("UI事件 - $event$detailsInfo")
    }

    /**
     * 记录用户交互事件
     */
    fun logUserInteraction(action: String, context: String? = null) {
        val contextInfo = context?.let { " - $it" } ?: ""
        LogManager.d("用户交互 - $action$contextInfo")
    }

    /**
     * 记录性能相关指标
     */
    fun logPerformanceMetric(metric: String, value: Long, unit: String = "ms") {
        // The unit is joined to the value without a space, so 120 with the default unit prints
        // "120ms". Callers that pass another unit must make the value match it.
        LogManager.d("性能指标 - $metric: $value$unit")
    }

    /**
     * 记录权限状态变化
     */
    fun logPermissionStateChange(permission: String, oldStatus: String, newStatus: String) {
        LogManager.i("权限状态变化 - $permission: $oldStatus -> $newStatus")
    }
}
