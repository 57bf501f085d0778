package com.evdanex.roadtravel.basiclibrary.location.viewmodel

/**
 * 권한 상태 정보
 */
data class LocationPermissionStatus(
    val hasBasicPermissions: Boolean,
    val hasBackgroundPermission: Boolean,
    val grantedPermissions: List<String>,
    val deniedPermissions: List<String>,
    val allPermissionsGranted: Boolean
)
