package com.evdanex.roadtravel.basiclibrary.permission.core

/**
 * 多权限状态结果类
 *
 * 封装多个权限请求的整体结果状态，提供汇总信息和便利方法。
 *
 * 设计特点：
 * - 使用组合模式：包含多个单权限状态的集合
 * - 提供汇总方法：快速判断整体授权状态
 * - 提供过滤方法：按状态筛选权限列表
 * - 请求标识：支持请求和结果匹配
 *
 * 使用示例：
 * ```
 * when {
 *     multiState.allGranted -> {
 *         // 所有权限都已授权
 *     }
 *     multiState.anyDenied -> {
 *         // 有权限被拒绝
 *         showPartialGrantDialog(multiState.grantedPermissions)
 *     }
 *     else -> {
 *         // 部分权限需要申请理由
 *         showRationaleDialog(multiState.permissionsNeedingRationale)
 *     }
 * }
 * ```
 *
 * @property permissions 权限状态映射，key 为权限标识，value 为对应状态
 * @property requestId 请求唯一标识，用于匹配请求和结果
 */
data class MultiplePermissionState(
    val permissions: Map<String, PermissionState>,
    val requestId: String = ""
) {

    /**
     * 检查所有权限是否都已授权
     *
     * 当且仅当所有权限都为授权状态时返回 true。
     * 空权限列表返回 true（空集合视为全部满足）。
     */
    val allGranted: Boolean
        get() = permissions.values.all { it.isGranted() }

    /**
     * 检查是否有任何权限被拒绝
     *
     * 当任一权限为拒绝状态时返回 true。
     */
    val anyDenied: Boolean
        get() = permissions.values.any { it.isDenied() }

    /**
     * 检查是否有任何权限被永久拒绝
     *
     * 当任一权限为永久拒绝状态时返回 true。
     */
    val anyPermanentlyDenied: Boolean
        get() = permissions.values.any { it.isPermanentlyDenied() }

    /**
     * 获取已授权的权限列表
     *
     * @return 所有授权状态的权限标识集合
     */
    val grantedPermissions: List<String>
        get() = permissions.filterValues { it.isGranted() }.keys.toList()

    /**
     * 获取被拒绝的权限列表
     *
     * @return 所有拒绝状态的权限标识集合
     */
    val deniedPermissions: List<String>
        get() = permissions.filterValues { it.isDenied() }.keys.toList()

    /**
     * 获取被永久拒绝的权限列表
     *
     * @return 所有永久拒绝状态的权限标识集合
     */
    val permanentlyDeniedPermissions: List<String>
        get() = permissions.filterValues { it.isPermanentlyDenied() }.keys.toList()

    /**
     * 获取需要申请理由的权限列表
     *
     * @return 所有需要显示理由的权限标识集合
     */
    val permissionsNeedingRationale: List<String>
        get() = permissions.filterValues { it.needsRationale }.keys.toList()

    /**
     * 获取特定权限的状态
     *
     * @param permission 权限标识
     * @return 对应的状态，不存在时返回 null
     */
    fun getPermissionState(permission: String): PermissionState? = permissions[permission]

    /**
     * 检查特定权限是否已授权
     *
     * @param permission 权限标识
     * @return true 表示已授权，false 表示未授权或不存在
     */
    fun isPermissionGranted(permission: String): Boolean =
        permissions[permission]?.isGranted() ?: false
}
