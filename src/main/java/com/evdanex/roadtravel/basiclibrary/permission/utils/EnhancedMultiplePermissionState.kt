package com.evdanex.roadtravel.basiclibrary.permission.utils

/**
 * Enhanced version of MultiplePermissionsState with denial history information.
 */
data class EnhancedMultiplePermissionState(
    val enhancedStates: Map<String, EnhancedPermissionState>
) {
    /**
     * True if all permissions are granted.
     */
    val allGranted: Boolean
        get() = enhancedStates.values.all { it.isGranted }
    
    /**
     * True if any permission is denied.
     */
    val anyDenied: Boolean
        get() = enhancedStates.values.any { it.isDenied }
    
    /**
     * True if any permission is permanently denied.
     */
    val anyPermanentlyDenied: Boolean
        get() = enhancedStates.values.any { it.isPermanentlyDenied }
    
    /**
     * True if any permission has denial history.
     */
    val anyHasDenialHistory: Boolean
        get() = enhancedStates.values.any { it.hasDenialHistory }
    
    /**
     * List of granted permissions.
     */
    val grantedPermissions: List<String>
        get() = enhancedStates.filterValues { it.isGranted }.keys.toList()
    
    /**
     * List of denied permissions.
     */
    val deniedPermissions: List<String>
        get() = enhancedStates.filterValues { it.isDenied }.keys.toList()
    
    /**
     * List of permanently denied permissions.
     */
    val permanentlyDeniedPermissions: List<String>
        get() = enhancedStates.filterValues { it.isPermanentlyDenied }.keys.toList()
    
    /**
     * List of permissions with denial history.
     */
    val permissionsWithDenialHistory: List<String>
        get() = enhancedStates.filterValues { it.hasDenialHistory }.keys.toList()
}
