package com.evdanex.roadtravel.basiclibrary.permission.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.evdanex.roadtravel.basiclibrary.permission.config.PermissionMessages
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionStatus

/**
 * 权限状态指示器
 *
 * 显示权限名称和状态；未授予时显示"重新申请"按钮。
 *
 * @param permission 权限
 * @param status 权限状态
 * @param onRequestPermission 重新申请回调
 * @param modifier 修饰符
 */
@Composable
fun PermissionIndicator(
    permission: String,
    status: PermissionStatus,
    onRequestPermission: () -> Unit,
    modifier: Modifier = Modifier
) {
    val (icon, tint, statusText) = when (status) {
        PermissionStatus.GRANTED -> Triple(Icons.Default.CheckCircle, Color(0xFF52C41A), "已授权")
        PermissionStatus.DENIED -> Triple(Icons.Default.Warning, Color(0xFFFA8C16), "已拒绝")
        PermissionStatus.PERMANENTLY_DENIED -> Triple(Icons.Default.Block, MaterialTheme.colorScheme.error, "已永久拒绝")
        PermissionStatus.UNKNOWN -> Triple(Icons.AutoMirrored.Filled.Help, MaterialTheme.colorScheme.onSurfaceVariant, "未知")
    }

    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Icon(
            imageVector = icon,
            contentDescription = statusText,
            tint = tint,
            modifier = Modifier.size(20.dp)
        )
        Text(
            text = "${PermissionMessages.getPermissionDisplayName(permission)}：$statusText",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.weight(1f)
        )
        if (status != PermissionStatus.GRANTED) {
            TextButton(onClick = onRequestPermission, content = ComposableSingletonsPermissionIndicatorKt.`lambda$1393006577`)
        }
    }
}
