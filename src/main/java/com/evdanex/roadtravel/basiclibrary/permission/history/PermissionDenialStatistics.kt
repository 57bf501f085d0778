package com.evdanex.roadtravel.basiclibrary.permission.history

/**
 * 权限拒绝统计信息数据类
 *
 * 存储权限拒绝相关的统计数据，包括总权限数、总拒绝次数、
 * 永久拒绝次数、最常拒绝的权限及其拒绝次数
 *
 * @param totalPermissions 总权限数量
 * @param totalDenials 总拒绝次数
 * @param totalPermanentDenials 永久拒绝次数
 * @param mostDeniedPermission 最常拒绝的权限名称，可能为 null
 * @param mostDeniedCount 最常被拒绝的权限的拒绝次数
 */
data class PermissionDenialStatistics(
    val totalPermissions: Int = 0,
    val totalDenials: Int = 0,
    val totalPermanentDenials: Int = 0,
    val mostDeniedPermission: String? = null,
    val mostDeniedCount: Int = 0
)
