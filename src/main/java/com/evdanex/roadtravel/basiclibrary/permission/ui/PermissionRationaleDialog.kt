/*
 * Shows a modal Compose dialog that explains why permissions are needed and reports the user's
 * choice through callbacks. PermissionRationaleDialog does all the drawing. The single-permission
 * and group variants only fill a missing title or message from PermissionMessages and then pass
 * everything to it. PermissionRationaleDialogWithState drives it from a remembered
 * PermissionRationaleDialogState. When the caller gives no message, generatePermissionMessage
 * builds one from the permission list, and PermissionLogger records both the showing and each
 * button choice.
 */
package com.evdanex.roadtravel.basiclibrary.permission.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.evdanex.roadtravel.basiclibrary.permission.config.PermissionMessages
import com.evdanex.roadtravel.basiclibrary.permission.utils.PermissionLogger

/**
 * 权限说明对话框组件
 */

/**
 * 权限说明对话框
 * 
 * @param permissions 需要请求的权限列表
 * @param title 对话框标题
 * @param message 对话框消息，为空时根据权限列表生成
 * @param icon 对话框图标
 * @param onConfirm 确认回调
 * @param onDismiss 取消回调
 * @param onDismissRequest 对话框关闭请求回调
 */
@Composable
fun PermissionRationaleDialog(
    permissions: List<String>,
    title: String = "权限申请",
    message: String? = null,
    icon: ImageVector = Icons.Default.Info,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    onDismissRequest: () -> Unit = onDismiss
) {
    // Keyed on permissions, so the shown event is logged once when the dialog enters composition
    // and again only when a list with different contents is passed, not on every recomposition.
    LaunchedEffect(permissions) {
        PermissionLogger.logRationaleDialogShown(permissions)
    }

    // Tapping outside never closes the dialog. The back key calls onDismissRequest, which defaults
    // to onDismiss; unlike the cancel button, this path logs no result through PermissionLogger.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false
        )
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            shape = RoundedCornerShape(16.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            // The 24dp inner padding sits inside the card's 16dp outer margin, so the content is
            // inset 40dp from each edge of the dialog window.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 图标
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                
                Spacer(modifier = Modifier.height(16.dp))
                
                // 标题
                Text(
                    text = title,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Center
                )
                
                Spacer(modifier = Modifier.height(16.dp))
                
                // 消息内容
                val displayMessage = message ?: generatePermissionMessage(permissions)
                // A null message falls back to text generated from the permission list, so the
                // same dialog serves callers that supply their own wording and callers that do
                // not.
                Text(
                    text = displayMessage,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    lineHeight = MaterialTheme.typography.bodyMedium.lineHeight
                )
                
                Spacer(modifier = Modifier.height(24.dp))
                
                // 按钮行
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // 取消按钮
                    OutlinedButton(
                        onClick = {
                            PermissionLogger.logRationaleDialogResult(permissions, false)
                            onDismiss()
                        },
                        modifier = Modifier.weight(1f)
                    ) {
                        ComposableSingletonsPermissionRationaleDialogKt.`lambda$1068698865`(this)
                    }
                    
                    // 确认按钮
                    Button(
                        onClick = {
                            PermissionLogger.logRationaleDialogResult(permissions, true)
                            onConfirm()
                        },
                        modifier = Modifier.weight(1f)
                    ) {
                        ComposableSingletonsPermissionRationaleDialogKt.`lambda$1120323123`(this)
                    }
                }
            }
        }
    }
}

/**
 * 单个权限说明对话框
 */
@Composable
fun SinglePermissionRationaleDialog(
    permission: String,
    title: String? = null,
    message: String? = null,
    icon: ImageVector = Icons.Default.Info,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    onDismissRequest: () -> Unit = onDismiss
) {
    // The rationale from PermissionMessages.getMessage is a non-null String, because
    // generatePermissionMessage returns it directly as its String result. So the message handed on
    // is never null, and the generated text is never used on this path. The caller's title and
    // message each override only their own field.
    val permissionMessage = PermissionMessages.getMessage(permission)
    
    PermissionRationaleDialog(
        permissions = listOf(permission),
        title = title ?: permissionMessage.title,
        message = message ?: permissionMessage.rationale,
        icon = icon,
        onConfirm = onConfirm,
        onDismiss = onDismiss,
        onDismissRequest = onDismissRequest
    )
}

/**
 * 权限组说明对话框
 */
@Composable
fun PermissionGroupRationaleDialog(
    groupName: String,
    permissions: List<String>,
    title: String? = null,
    message: String? = null,
    icon: ImageVector = Icons.Default.Info,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    onDismissRequest: () -> Unit = onDismiss
) {
    // Texts are looked up by group name, while the permission list still goes to the dialog, where
    // it is logged and keys the LaunchedEffect.
    val groupMessage = PermissionMessages.getGroupMessage(groupName)
    
    PermissionRationaleDialog(
        permissions = permissions,
        title = title ?: groupMessage.title,
        message = message ?: groupMessage.rationale,
        icon = icon,
        onConfirm = onConfirm,
        onDismiss = onDismiss,
        onDismissRequest = onDismissRequest
    )
}

/**
 * 生成权限说明消息
 */
private fun generatePermissionMessage(permissions: List<String>): String {
    // Branch order matters: size 1 is tested first, so the size <= 3 branch covers 0, 2 and 3.
    return when {
        permissions.size == 1 -> {
            val permission = permissions.first()
            PermissionMessages.getMessage(permission).rationale
        }
        // For example, two permissions give the header, a blank line, then two "• title:
        // rationale" lines separated by a blank line. An empty list yields just the header and
        // trailing blank lines, and five permissions fall to the count sentence reading 5.
        permissions.size <= 3 -> {
            val messages = permissions.map { permission ->
                val message = PermissionMessages.getMessage(permission)
                "• ${message.title}: ${message.rationale}"
            }
            "应用需要以下权限：\n\n${messages.joinToString("\n\n")}"
        }
        else -> {
            "应用需要 ${permissions.size} 个权限来正常工作，这些权限将帮助应用为您提供更好的服务。"
        }
    }
}

/**
 * 记住权限说明对话框状态
 */
@Composable
fun rememberPermissionRationaleDialogState(): PermissionRationaleDialogState {
    // With no keys, the same state object survives recompositions and is recreated only after this
    // call leaves composition and comes back.
    return remember {
        PermissionRationaleDialogState()
    }
}

/**
 * 使用状态管理的权限说明对话框
 */
@Composable
fun PermissionRationaleDialogWithState(
    state: PermissionRationaleDialogState,
    icon: ImageVector = Icons.Default.Info
) {
    // The dialog is composed only while state.isVisible is true. Each time it re-enters
    // composition, its LaunchedEffect logs the shown event again.
    if (state.isVisible) {
        // Confirm and cancel route to the state's confirm() and dismiss(). onDismissRequest is
        // left at its default, so the back key also ends in state.dismiss().
        PermissionRationaleDialog(
            permissions = state.permissions,
            title = state.title,
            message = state.message,
            icon = icon,
            onConfirm = { state.confirm() },
            onDismiss = { state.dismiss() }
        )
    }
}
