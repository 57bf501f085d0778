/*
 * Collects permission names and dialog settings through chained calls, then turns them into a
 * request. Every setter changes the builder and returns it. The config starts from
 * PermissionRequestConfig defaults, and rationale() or settings() each replace only their own
 * group of fields. build() rejects an empty permission list, and it can be called more than once.
 */
package com.evdanex.roadtravel.basiclibrary.permission.core

/**
 * 权限申请请求构建器
 */
class PermissionRequestBuilder {
    /**
     * Duplicates are kept, and the order in which permissions were added is preserved.
     */
    private val permissions = mutableListOf<String>()
    private var config: PermissionRequestConfig = PermissionRequestConfig()
    private var source: String? = null
    
    fun permission(permission: String): PermissionRequestBuilder {
        permissions.add(permission)
        return this
    }
    
    fun permissions(vararg permissions: String): PermissionRequestBuilder {
        this.permissions.addAll(permissions)
        return this
    }
    
    fun permissions(permissions: List<String>): PermissionRequestBuilder {
        this.permissions.addAll(permissions)
        return this
    }
    
    fun rationale(
        show: Boolean = true,
        title: String = "权限申请",
        message: String = "应用需要此权限才能正常工作"
    ): PermissionRequestBuilder {
        // copy leaves the settings and denial fields as they were, but a later rationale() call
        // resets every field in its own group to that call's arguments.
        config = config.copy(
            showRationaleDialog = show,
            rationaleTitle = title,
            rationaleMessage = message
        )
        return this
    }
    
    fun settings(
        show: Boolean = true,
        title: String = "权限设置",
        message: String = "请在设置中手动开启权限",
        autoNavigate: Boolean = false
    ): PermissionRequestBuilder {
        // autoNavigate defaults to false, so settings(show = false) also clears an earlier
        // autoNavigate = true.
        config = config.copy(
            showSettingsDialog = show,
            settingsTitle = title,
            settingsMessage = message,
            autoNavigateToSettings = autoNavigate
        )
        return this
    }
    
    fun source(source: String): PermissionRequestBuilder {
        this.source = source
        return this
    }
    
    fun build(): PermissionRequest {
        // Throws IllegalArgumentException when no permission was added.
        require(permissions.isNotEmpty()) { "至少需要指定一个权限" }
        return PermissionRequest(
            permissions = permissions.toList(),
            config = config,
            source = source
        )
    }
}
