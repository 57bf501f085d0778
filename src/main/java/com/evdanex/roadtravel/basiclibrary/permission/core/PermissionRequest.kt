package com.evdanex.roadtravel.basiclibrary.permission.core

/**
 * 权限请求数据类
 *
 * 封装权限请求的所有参数，支持单权限和多权限请求。
 *
 * 设计特点：
 * - 使用数据类：自动提供 equals、hashCode、toString
 * - 提供工厂方法：方便创建不同类型的请求
 * - 通过 requestId 标识唯一请求
 * - 通过 timestamp 记录请求时间
 *
 * 使用场景示例：
 * ```
 * // 单权限请求
 * val singleRequest = PermissionRequest(
 *     permissions = listOf(Manifest.permission.CAMERA)
 * )
 *
 * // 多权限请求
 * val multiRequest = PermissionRequest(
 *     permissions = listOf(
 *         Manifest.permission.CAMERA,
 *         Manifest.permission.ACCESS_FINE_LOCATION
 *     )
 * )
 *
 * // 使用伴生对象工厂方法
 * val request1 = PermissionRequest.single(Manifest.permission.CAMERA)
 * val request2 = PermissionRequest.multiple(
 *     permissions = listOf(
 *         Manifest.permission.CAMERA,
 *         Manifest.permission.ACCESS_FINE_LOCATION
 *     )
 * )
 * ```
 *
 * @property permissions 要请求的权限列表
 * @property config 请求配置
 * @property requestId 请求唯一标识，用于匹配请求和结果
 * @property timestamp 请求创建时间戳（毫秒）
 * @property source 请求来源标识（可选）
 * @property callback 结果回调（可选）
 */
data class PermissionRequest(
    val permissions: List<String>,
    val config: PermissionRequestConfig = PermissionRequestConfig(),
    val requestId: String = generateRequestId(),
    val timestamp: Long = System.currentTimeMillis(),
    val source: String? = null,
    val callback: ((Map<String, Boolean>) -> Unit)? = null
) {
    /**
     * 判断是否为单权限请求
     *
     * @return true 表示单权限请求，false 表示多权限请求
     */
    fun isSinglePermission(): Boolean = permissions.size == 1

    /**
     * 获取第一个权限（单权限请求时使用）
     *
     * @return 第一个权限标识，列表为空时返回 null
     */
    fun getFirstPermission(): String? = permissions.firstOrNull()

    /**
     * 获取权限数量
     */
    fun getPermissionCount(): Int = permissions.size

    /**
     * 检查是否包含指定权限
     *
     * @param permission 要检查的权限标识
     * @return true 表示包含该权限
     */
    fun containsPermission(permission: String): Boolean = permissions.contains(permission)

    /**
     * 创建新的请求（更新配置）
     *
     * @param newConfig 新的配置
     * @return 包含新配置的请求副本
     */
    fun withConfig(newConfig: PermissionRequestConfig): PermissionRequest =
        copy(config = newConfig)

    /**
     * 创建新的请求（更新来源）
     *
     * @param newSource 新的来源标识
     * @return 包含新来源的请求副本
     */
    fun withSource(newSource: String): PermissionRequest =
        copy(source = newSource)

    /**
     * Default arguments are evaluated on every construction, so each new request gets a fresh
     * requestId and timestamp. copy(), including withConfig and withSource, keeps the old ones, so
     * a copy still matches the original's result.
     */
    companion object {
        /**
         * 生成请求 ID
         *
         * 格式：perm_req_{timestamp}_{random}
         *
         * @return 请求标识字符串
         */
        private fun generateRequestId(): String {
            // The random part is drawn from 1000..9999 inclusive and always has four digits,
            // giving ids like "perm_req_<millis>_4821".
            return "perm_req_${System.currentTimeMillis()}_${(1000..9999).random()}"
        }

        /**
         * 创建单权限请求的工厂方法
         *
         * @param permission 权限标识
         * @param config 请求配置，默认使用标准配置
         * @param source 请求来源标识
         * @return 单权限请求实例
         */
        fun single(
            permission: String,
            config: PermissionRequestConfig = PermissionRequestConfig(),
            source: String? = null
        ): PermissionRequest {
            // Always exactly one permission, so isSinglePermission() is true.
            return PermissionRequest(
                permissions = listOf(permission),
                config = config,
                source = source
            )
        }

        /**
         * 创建多权限请求的工厂方法
         *
         * @param permissions 权限列表
         * @param config 请求配置，默认使用标准配置
         * @param source 请求来源标识
         * @return 多权限请求实例
         */
        fun multiple(
            permissions: List<String>,
            config: PermissionRequestConfig = PermissionRequestConfig(),
            source: String? = null
        ): PermissionRequest {
            // The list is used as passed: an empty list, a one-element list (which reports
            // isSinglePermission() true) and duplicates are all kept.
            return PermissionRequest(
                permissions = permissions,
                config = config,
                source = source
            )
        }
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
