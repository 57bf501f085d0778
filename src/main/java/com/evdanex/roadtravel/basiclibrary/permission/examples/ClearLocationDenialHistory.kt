/*
 * Suspends while the given state clears its denial history; nothing here restricts it to location
 * permissions.
 */
package com.evdanex.roadtravel.basiclibrary.permission.examples

import com.evdanex.roadtravel.basiclibrary.permission.compose.EnhancedPermissionRequesterState

// 清除位置权限拒绝历史
suspend fun clearLocationDenialHistory(state: EnhancedPermissionRequesterState) {
    state.clearDenialHistory()
}
