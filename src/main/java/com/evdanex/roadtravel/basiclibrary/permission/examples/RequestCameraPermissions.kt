/*
 * Suspends while the given state requests its permissions; nothing here restricts the request to
 * the camera.
 */
package com.evdanex.roadtravel.basiclibrary.permission.examples

import com.evdanex.roadtravel.basiclibrary.permission.compose.EnhancedPermissionRequesterState

// 请求相机权限
suspend fun requestCameraPermissions(state: EnhancedPermissionRequesterState) {
    state.requestPermissions()
}
