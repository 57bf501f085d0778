/*
 * Holds the bind-phone sheet's fixed button labels, agreement title and agreement prompt as
 * composable lambdas created once in an object, so callers reuse the same instances. The three
 * button labels take a RowScope receiver, as a Material3 button's content slot expects, while the
 * title and message take none.
 */
package com.evdanex.roadtravel.ui.components.bindphone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * 绑定手机底部表单中使用的文字内容
 */
internal object ComposableSingletonsBindPhoneBottomSheet {
    /**
     * Line height equals the 14.sp font size, so the label's line box is exactly 14.sp tall.
     */
    val bindButtonText: @Composable RowScope.() -> Unit = {
        Text("绑定", fontSize = 14.sp, lineHeight = 14.sp)
    }
    //同意并绑定按钮文字
    val agreeAndBindText: @Composable RowScope.() -> Unit = {
        Text(
            text = "同意并绑定",
            color = Color(0xFF1890FF),
            fontWeight = FontWeight.Medium
        )
    }
    val cancelText: @Composable RowScope.() -> Unit = {
        Text("取消",
            color = Color.Gray
        )
    }
    val agreementTitle: @Composable () -> Unit = {
        Text(
            text = "用户协议和隐私政策",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }
    val agreementMessage: @Composable () -> Unit = {
        Text(
            text = "绑定手机需要同意用户协议和隐私政策，是否同意并继续绑定？",
            color = Color.Gray,
            fontSize = 14.sp
        )
    }
}
