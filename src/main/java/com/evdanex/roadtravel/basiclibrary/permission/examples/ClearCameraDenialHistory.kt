/*
 * Suspends while the given state clears its denial history; nothing here restricts it to camera
 * permissions.
 */
package com.evdanex.roadtravel.basiclibrary.permission.examples

import com.evdanex.roadtravel.basiclibrary.permission.compose.EnhancedPermissionRequesterState

// 清除相机权限拒绝历史
suspend fun clearCameraDenialHistory(state: EnhancedPermissionRequesterState) {
    state.clearDenialHistory()
}
