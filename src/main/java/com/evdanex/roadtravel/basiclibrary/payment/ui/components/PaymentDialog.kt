package com.evdanex.roadtravel.basiclibrary.payment.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentType
import java.util.Locale

/**
 * 支付方式选择对话框
 *
 * @param amount 支付金额
 * @param availablePaymentMethods 可选的支付方式
 * @param onPaymentMethodSelected 选中支付方式回调
 * @param onDismiss 关闭回调（关闭按钮、取消按钮、点击外部）
 */
@Composable
fun PaymentDialog(
    amount: Double,
    availablePaymentMethods: List<PaymentType>,
    onPaymentMethodSelected: (PaymentType) -> Unit,
    onDismiss: () -> Unit
) {
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // 标题栏
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "选择支付方式",
                        modifier = Modifier.weight(1f),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    IconButton(onClick = onDismiss, content = ComposableSingletonsPaymentDialogKt.`lambda$-1275549156`)
                }

                // 支付金额
                Text(
                    text = "¥${String.format(Locale.getDefault(), "%.2f", amount)}",
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary
                )

                if (availablePaymentMethods.isEmpty()) {
                    Text(
                        text = "暂无可用的支付方式",
                        fontSize = 14.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

                availablePaymentMethods.forEach { paymentType ->
                    PaymentMethodItem(
                        paymentType = paymentType,
                        onClick = { onPaymentMethodSelected(paymentType) }
                    )
                }

                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.align(Alignment.End),
                    content = ComposableSingletonsPaymentDialogKt.`lambda$-1510412149`
                )
            }
        }
    }
}

/**
 * 支付方式条目：图标、名称、右箭头；不可用时置灰且不可点击
 *
 * @param paymentType 支付方式
 * @param onClick 点击回调
 * @param modifier 修饰符
 * @param enabled 是否可用
 * @param selected 是否选中（选中时加边框色背景）
 */
@Composable
fun PaymentMethodItem(
    paymentType: PaymentType,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    selected: Boolean = false
) {
    Card(
        modifier = modifier
            .fillMaxWidth()
            .alpha(if (enabled) 1f else 0.4f)
            .clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (selected) MaterialTheme.colorScheme.primaryContainer
            else MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = painterResource(paymentType.iconRes),
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = Color.Unspecified
            )
            Spacer(modifier = Modifier.width(12.dp))
            Text(
                text = stringResource(paymentType.displayNameRes),
                modifier = Modifier.weight(1f),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                color = MaterialTheme.colorScheme.onSurface
            )
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun PaymentDialogPreview() {
    MaterialTheme(content = ComposableSingletonsPaymentDialogKt.`lambda$1238089879`)
}

@Preview(showBackground = true)
@Composable
private fun PaymentMethodItemPreview() {
    MaterialTheme(content = ComposableSingletonsPaymentDialogKt.`lambda$86930659`)
}
