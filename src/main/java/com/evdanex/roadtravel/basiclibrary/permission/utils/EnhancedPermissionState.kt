package com.evdanex.roadtravel.basiclibrary.permission.utils

import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionDenialHistory
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionState

/**
 * Enhanced version of PermissionState that includes denial history information.
 */
data class EnhancedPermissionState(
    val basicState: PermissionState,
    val denialHistory: PermissionDenialHistory
) {
    /**
     * Whether the permission is currently granted.
     */
    val isGranted: Boolean
        get() = basicState.isGranted()
    
    /**
     * Whether the permission is currently denied.
     */
    val isDenied: Boolean
        get() = basicState.isDenied()
    
    /**
     * Whether the permission is permanently denied.
     */
    val isPermanentlyDenied: Boolean
        get() = basicState.isPermanentlyDenied()
    
    /**
     * Whether this permission has denial history.
     */
    val hasDenialHistory: Boolean
        get() = denialHistory.hasDenialHistory
    
    /**
     * Check if denial count exceeds the given threshold.
     */
    fun exceedsDenialThreshold(threshold: Int): Boolean {
        // Only the denial history is consulted, not basicState, so a currently granted permission
        // can still exceed the threshold; zero or negative thresholds are handled there.
        return denialHistory.exceedsDenialThreshold(threshold)
    }
}
