/*
 * Both overloads look up the PermissionManager for the current context, collect its request state
 * manager's requestingState flow with lifecycle awareness, and pass each value to
 * PermissionDescriptionOverlay, which recomposes whenever the state changes. The second overload
 * also forwards background and content colors.
 */
package com.evdanex.roadtravel.basiclibrary.permission.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionManager
import com.evdanex.roadtravel.basiclibrary.permission.ui.PermissionDescriptionOverlay

/**
 * 全局权限请求覆盖层
 *
 * 自动监听PermissionRequestStateManager的状态，显示权限请求界面
 */
@Composable
fun GlobalPermissionOverlay() {
    val context = LocalContext.current
    // remember has no keys, so the first manager found is kept across recompositions even if the
    // context later changes.
    val permissionManager = remember { PermissionManager.getInstance(context) }
    val requestStateManager = remember { permissionManager.requestStateManager }

    // Collection stops while the lifecycle is below STARTED and resumes afterwards, so the overlay
    // only follows state while the screen is visible.
    val uiState by requestStateManager.requestingState.collectAsStateWithLifecycle()

    PermissionDescriptionOverlay(
        requestingState = uiState
    )
}

/**
 * 带自定义颜色的全局权限请求覆盖层
 */
@Composable
fun GlobalPermissionOverlay(
    backgroundColor: Color = Color.White,
    contentColor: Color = Color.Black
) {
    val context = LocalContext.current
    val permissionManager = remember { PermissionManager.getInstance(context) }
    val requestStateManager = remember { permissionManager.requestStateManager }

    val uiState by requestStateManager.requestingState.collectAsStateWithLifecycle()

    PermissionDescriptionOverlay(
        requestingState = uiState,
        backgroundColor = backgroundColor,
        contentColor = contentColor
    )
}
