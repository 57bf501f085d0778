package com.evdanex.roadtravel.basiclibrary.permission.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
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
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.evdanex.roadtravel.basiclibrary.permission.config.PermissionMessages
import com.evdanex.roadtravel.basiclibrary.permission.utils.PermissionLogger

/**
 * 跳转系统设置对话框
 *
 * "前往设置"打开本应用的应用详情页（可在其中开启权限），随后回调 onConfirm。
 *
 * @param permissions 被永久拒绝的权限列表
 * @param title 对话框标题
 * @param message 对话框消息，为空时根据权限列表生成
 * @param onConfirm 打开设置页后的回调
 * @param onCancel 取消回调（取消按钮、返回键）
 */
@Composable
fun PermissionSettingsDialog(
    permissions: List<String>,
    title: String = "权限设置",
    message: String? = null,
    onConfirm: () -> Unit,
    onCancel: () -> Unit
) {
    val context = LocalContext.current

    Dialog(
        onDismissRequest = onCancel,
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
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(
                    imageVector = Icons.Default.Settings,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    tint = MaterialTheme.colorScheme.primary
                )

                Spacer(modifier = Modifier.height(16.dp))

                Text(
                    text = title,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Center
                )

                Spacer(modifier = Modifier.height(16.dp))

                Text(
                    text = message ?: generateSettingsMessage(permissions),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center
                )

                Spacer(modifier = Modifier.height(24.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    OutlinedButton(
                        onClick = onCancel,
                        modifier = Modifier.weight(1f),
                        content = ComposableSingletonsPermissionSettingsDialogKt.`lambda$-1961965969`
                    )

                    Button(
                        onClick = {
                            openAppDetailsSettings(context)
                            onConfirm()
                        },
                        modifier = Modifier.weight(1f),
                        content = ComposableSingletonsPermissionSettingsDialogKt.`lambda$786688049`
                    )
                }
            }
        }
    }
}

/**
 * 生成跳转设置的提示消息
 *
 * 单个权限用其设置说明；多个权限列出权限名称。
 */
fun generateSettingsMessage(permissions: List<String>): String {
    return when (permissions.size) {
        0 -> "请在设置中手动开启所需权限。"
        1 -> PermissionMessages.getMessage(permissions.first()).settingsMessage
        else -> {
            val names = permissions.map { PermissionMessages.getPermissionDisplayName(it) }.distinct()
            "以下权限已被拒绝：${names.joinToString("、")}。\n请在设置 > 权限中手动开启，以便正常使用相关功能。"
        }
    }
}

/**
 * 打开本应用的系统应用详情页
 */
internal fun openAppDetailsSettings(context: Context) {
    val intent = Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", context.packageName, null)
    )
    // 非 Activity 上下文启动需要新任务标志
    if (context !is android.app.Activity) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        PermissionLogger.e("PermissionSettingsDialog", "无法打开应用设置页面", e)
    }
}
