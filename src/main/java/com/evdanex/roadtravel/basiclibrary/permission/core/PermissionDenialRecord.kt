package com.evdanex.roadtravel.basiclibrary.permission.core

/**
 * 权限拒绝记录数据类
 *
 * 记录单次权限拒绝的详细信息，包括权限标识、时间戳和是否为永久拒绝。
 *
 * @property permission 权限标识
 * @property timestamp 拒绝时间戳（毫秒）
 * @property isPermanentDenial 是否为永久拒绝
 * @property reason 拒绝原因描述（可选）
 * @property source 请求来源标识（可选）
 */
data class PermissionDenialRecord(
    val permission: String,
    val timestamp: Long = System.currentTimeMillis(),
    val isPermanentDenial: Boolean = false,
    val reason: String? = null,
    val source: String? = null
)
