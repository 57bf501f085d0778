/*
 * Shows a full-screen explanation layer while a permission request is in progress, driven entirely
 * by the supplied PermissionRequestingState. The public overlay fades in over 300 ms and out over
 * 200 ms as isRequesting changes, and passes the state's permissions and requestReason to a
 * private content composable. That content picks one text layout: a non-blank custom reason always
 * wins; otherwise the permission count chooses a single rationale, a bulleted list or a count-only
 * sentence. Per-permission wording comes from PermissionMessages lookups, and a separate helper
 * keeps one overlay state object across recompositions.
 */
package com.evdanex.roadtravel.basiclibrary.permission.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.evdanex.roadtravel.basiclibrary.permission.config.PermissionMessages
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionRequestingState

/**
 * 权限申请说明遮罩层
 * 在权限申请弹窗出现时显示遮罩层说明
 */
@Composable
fun PermissionDescriptionOverlay(
    requestingState: PermissionRequestingState,
    modifier: Modifier = Modifier,
    backgroundColor: Color = Color.White,
    contentColor: Color = Color.Black
) {
    // 仅在正在请求权限时显示
    val isVisible = requestingState.isRequesting

    // The caller's modifier applies to the animated container, while the inner Column always fills
    // it and paints backgroundColor over it, so with the opaque white default nothing beneath
    // shows through while visible.
    AnimatedVisibility(
        visible = isVisible,
        modifier = modifier,
        enter = fadeIn(
            animationSpec = tween(
                durationMillis = 300,
                easing = EaseInOut
            )
        ),
        exit = fadeOut(
            animationSpec = tween(
                durationMillis = 200,
                easing = EaseInOut
            )
        )
    ) {
        // 权限说明遮罩层
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(backgroundColor)
                .zIndex(1000f) // 确保在最顶层
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 权限说明内容
            PermissionDescriptionContent(
                permissions = requestingState.permissions,
                requestReason = requestingState.requestReason,
                contentColor = contentColor
            )
        }
    }
}

/**
 * 权限说明内容
 */
@Composable
private fun PermissionDescriptionContent(
    permissions: List<String>,
    requestReason: String,
    contentColor: Color
) {
    // This top padding adds to the outer 24dp padding, so the title starts 44dp below the
    // overlay's top edge; every child below it is separated by 16dp.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 标题
        Text(
            text = "权限申请说明",
            style = MaterialTheme.typography.bodyLarge,
            color = contentColor,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )

        // 如果有自定义说明理由，优先显示；否则根据权限数量显示不同内容
        if (requestReason.isNotBlank()) {
            // Because isNotBlank is used, a reason made only of spaces counts as absent and falls
            // through to the count-based layouts.
            Text(
                text = requestReason,
                style = MaterialTheme.typography.bodyLarge,
                color = contentColor,
                textAlign = TextAlign.Center,
                lineHeight = MaterialTheme.typography.bodyLarge.lineHeight
            )
        } else {
            // 根据权限数量显示不同内容
            when {
                // Branch order matters: size 1 is tested first, so the next branch covers 0, 2 and
                // 3. For example, an empty list with a blank reason reaches
                // MultiplePermissionDescription and shows only its heading, while five permissions
                // reach the else branch.
                permissions.size == 1 -> {
                    // 单个权限：显示该权限的说明
                    SinglePermissionDescription(
                        permission = permissions.first(),
                        contentColor = contentColor
                    )
                }
                permissions.size <= 3 -> {
                    // 少量权限：列出各个权限的作用
                    MultiplePermissionDescription(
                        permissions = permissions,
                        contentColor = contentColor
                    )
                }
                else -> {
                    // 大量权限：显示总体说明
                    ManyPermissionDescription(
                        count = permissions.size,
                        contentColor = contentColor
                    )
                }
            }
        }
    }
}

/**
 * 单个权限说明
 */
@Composable
private fun SinglePermissionDescription(
    permission: String,
    contentColor: Color
) {
    // Only the rationale from this lookup is shown here; the list layout also prefixes each entry
    // with its title.
    val message = PermissionMessages.getMessage(permission)

    Text(
        text = message.rationale,
        style = MaterialTheme.typography.bodyLarge,
        color = contentColor,
        textAlign = TextAlign.Center,
        lineHeight = MaterialTheme.typography.bodyLarge.lineHeight
    )
}

/**
 * 多个权限说明
 */
@Composable
private fun MultiplePermissionDescription(
    permissions: List<String>,
    contentColor: Color
) {
    // Spacing is 12dp here, tighter than the 16dp of the enclosing content column, so the heading
    // and its entries read as one group.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "应用需要以下权限：",
            style = MaterialTheme.typography.bodyLarge,
            color = contentColor,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center
        )

        // 列出各个权限
        permissions.forEach { permission ->
            val message = PermissionMessages.getMessage(permission)
            // Each entry is rendered as "• title：rationale" and left-aligned across the full
            // width, unlike the centered heading above it.
            Text(
                text = "• ${message.title}：${message.rationale}",
                style = MaterialTheme.typography.bodyMedium,
                color = contentColor,
                textAlign = TextAlign.Start,
                modifier = Modifier.fillMaxWidth(),
                lineHeight = MaterialTheme.typography.bodyMedium.lineHeight
            )
        }
    }
}

/**
 * 大量权限说明
 */
@Composable
private fun ManyPermissionDescription(
    count: Int,
    contentColor: Color
) {
    // Reached only when there are four or more permissions and no custom reason, so count is
    // always at least 4 here.
    Text(
        text = "应用需要 $count 个权限来正常工作，这些权限将帮助应用为您提供更好的服务。",
        style = MaterialTheme.typography.bodyLarge,
        color = contentColor,
        textAlign = TextAlign.Center,
        lineHeight = MaterialTheme.typography.bodyLarge.lineHeight
    )
}

/**
 * 权限说明遮罩层状态管理辅助函数
 */
@Composable
fun rememberPermissionDescriptionOverlayState(): PermissionDescriptionOverlayState {
    // remember without keys creates the state once for this call site and returns the same
    // instance on every recomposition; a new instance is made only after the call leaves
    // composition and returns.
    return remember { PermissionDescriptionOverlayState() }
}
