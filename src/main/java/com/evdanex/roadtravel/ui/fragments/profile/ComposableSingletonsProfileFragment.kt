/*
 * Holds ready-made composable lambdas that a profile screen can pass into slots: a copy icon, the
 * logout button with its confirmation dialog parts, and the account-deactivation button with its
 * dialog parts. Each is a val in an object, so each lambda is built once and the same instance is
 * reused on every recomposition. The label lambdas take a RowScope receiver, which fits Material 3
 * button content slots. The title and message lambdas are plain composables for dialog slots, and
 * none of them hold state.
 */
package com.evdanex.roadtravel.ui.fragments.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsProfileFragment {
    /**
     * The content description gives screen readers a label for an icon that shows no text of its
     * own.
     */
    val copyIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy, contentDescription = "复制用户ID",
            modifier = Modifier.size(16.dp),
            tint = Color.Gray
        )
    }

    /**
     * The 8dp vertical padding makes the button taller without changing its text size.
     */
    val logoutButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            modifier = Modifier.padding(vertical = 8.dp),
            text = "退出登录",
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )
    }

    val confirmLogoutLabel: @Composable (RowScope.() -> Unit) = {
        Text("确定退出", fontWeight = FontWeight.Medium)
    }

    /**
     * This lambda is the same as cancelDeactivateLabel but is a separate instance, so either
     * dialog's cancel text can change alone.
     */
    val cancelLabel: @Composable (RowScope.() -> Unit) = {
        Text("取消", color = Color.Gray)
    }

    val logoutTitle: @Composable (() -> Unit) = {
        Text(
            "退出登录",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }

    val logoutMessage: @Composable (() -> Unit) = {
        Text(
            "确定要退出当前账户吗？退出后需要重新登录。",
            fontSize = 14.sp,
            color = Color.Gray
        )
    }

    /**
     * Normal weight and gray color make this button quieter than the logout label's Medium weight.
     */
    val deactivateButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            "注销",
            fontSize = 14.sp,
            color = Color.Gray,
            fontWeight = FontWeight.Normal
        )
    }

    val confirmDeactivateLabel: @Composable (RowScope.() -> Unit) = {
        Text("确认注销", fontWeight = FontWeight.Medium)
    }

    val cancelDeactivateLabel: @Composable (RowScope.() -> Unit) = {
        Text("取消", color = Color.Gray)
    }

    /**
     * This title uses the same color literal as the final warning line, which links the two
     * visually.
     */
    val deactivateTitle: @Composable (() -> Unit) = {
        Text(
            "注销账户",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            color = Color(0xFFFF4444)
        )
    }

    val deactivateContent: @Composable (() -> Unit) = {
        Column(modifier = Modifier.Companion) {
            Text(
                "注销账户将会：",
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                color = Color.Black
            )
            // Two 8dp spacers separate the heading, the bullet list and the warning.
            Spacer(Modifier.height(8.dp))
            Text(
                "• 永久删除您的账户信息\n• 清除所有个人数据\n• 无法恢复账户和数据",
                fontSize = 14.sp,
                color = Color.Gray,
                lineHeight = 20.sp
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "此操作不可逆，请谨慎操作！",
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                color = Color(0xFFFF4444)
            )
        }
    }
}
