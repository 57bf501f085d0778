package com.evdanex.roadtravel.basiclibrary.payment.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentRequest
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentResult
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentStatus
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentType
import com.evdanex.roadtravel.basiclibrary.payment.state.PaymentViewModel
import com.evdanex.roadtravel.basiclibrary.payment.ui.components.PaymentMethodItem
import java.math.BigDecimal
import java.util.Locale

/**
 * 支付页面
 *
 * 显示订单信息，选择支付方式后经 PaymentViewModel 支付，并按支付状态显示：
 * 支付中、成功（完成）、失败（取消/重试）、已取消（返回/重新支付）。
 *
 * @param modifier 修饰符
 * @param orderInfo 订单信息
 * @param viewModel 支付ViewModel
 * @param onPaymentSuccess 支付成功后点击"完成"的回调
 * @param onBack 返回/放弃支付的回调
 */
@Composable
fun PaymentScreen(
    modifier: Modifier = Modifier,
    orderInfo: OrderInfo,
    viewModel: PaymentViewModel = viewModel(),
    onPaymentSuccess: (PaymentResult.Success) -> Unit = {},
    onBack: () -> Unit = {}
) {
    val context = LocalContext.current
    val paymentState by viewModel.paymentState.collectAsStateWithLifecycle()
    val availablePaymentTypes by viewModel.availablePaymentTypes.collectAsStateWithLifecycle()
    var selectedType by remember { mutableStateOf<PaymentType?>(null) }

    LaunchedEffect(viewModel) {
        viewModel.init(context)
    }

    // 用订单信息发起（或重新发起）支付
    val pay: (PaymentType) -> Unit = { type ->
        viewModel.startPayment(
            context,
            type,
            PaymentRequest(
                orderId = orderInfo.orderId,
                amount = BigDecimal.valueOf(orderInfo.amount),
                title = orderInfo.title,
                description = orderInfo.description
            ),
            callback = null
        )
    }
    val amountText = "¥${String.format(Locale.getDefault(), "%.2f", orderInfo.amount)}"

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        OrderInfoCard(orderInfo = orderInfo, amountText = amountText)

        when (paymentState.status) {
            PaymentStatus.SUCCESS -> {
                val result = paymentState.result as? PaymentResult.Success
                PaymentStatusContent(
                    icon = Icons.Default.CheckCircle,
                    iconTint = Color(0xFF52C41A),
                    title = "支付成功",
                    message = buildString {
                        append("支付金额: $amountText")
                        if (!result?.transactionId.isNullOrEmpty()) append("\n交易号: ${result?.transactionId}")
                    }
                )
                Button(
                    onClick = { result?.let(onPaymentSuccess) },
                    modifier = Modifier.fillMaxWidth().height(48.dp)
                ) {
                    Text("完成")
                }
            }

            PaymentStatus.FAILED -> {
                val result = paymentState.result as? PaymentResult.Error
                PaymentStatusContent(
                    icon = Icons.Default.Error,
                    iconTint = MaterialTheme.colorScheme.error,
                    title = "支付失败",
                    message = result?.getUserFriendlyMessage() ?: paymentState.errorMessage ?: "支付失败，请稍后重试"
                )
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedButton(onClick = onBack, modifier = Modifier.weight(1f).height(48.dp)) {
                        Text("取消")
                    }
                    Button(
                        onClick = { paymentState.paymentType?.let(pay) },
                        modifier = Modifier.weight(1f).height(48.dp)
                    ) {
                        Text("重试")
                    }
                }
            }

            PaymentStatus.CANCELLED -> {
                PaymentStatusContent(
                    icon = Icons.Default.Cancel,
                    iconTint = MaterialTheme.colorScheme.onSurfaceVariant,
                    title = "支付已取消",
                    message = (paymentState.result as? PaymentResult.Cancel)?.reason ?: "您已取消本次支付"
                )
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedButton(onClick = onBack, modifier = Modifier.weight(1f).height(48.dp)) {
                        Text("返回")
                    }
                    Button(
                        onClick = { paymentState.paymentType?.let(pay) },
                        modifier = Modifier.weight(1f).height(48.dp)
                    ) {
                        Text("重新支付")
                    }
                }
            }

            PaymentStatus.INITIALIZING, PaymentStatus.PREPARING,
            PaymentStatus.PAYING, PaymentStatus.PROCESSING -> {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    CircularProgressIndicator()
                    Text(
                        text = paymentState.progressMessage ?: "正在支付...",
                        fontSize = 14.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            PaymentStatus.IDLE -> {
                Text(
                    text = "选择支付方式",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    color = MaterialTheme.colorScheme.onSurface
                )
                if (availablePaymentTypes.isEmpty()) {
                    Text(
                        text = "暂无可用的支付方式",
                        fontSize = 14.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                availablePaymentTypes.forEach { type ->
                    PaymentMethodItem(
                        paymentType = type,
                        onClick = { selectedType = type },
                        selected = type == selectedType
                    )
                }
                Button(
                    onClick = { selectedType?.let(pay) },
                    enabled = selectedType != null,
                    modifier = Modifier.fillMaxWidth().height(48.dp)
                ) {
                    Text("立即支付 $amountText")
                }
                OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth().height(48.dp)) {
                    Text("返回")
                }
            }
        }
    }
}

/**
 * 订单信息卡片
 */
@Composable
private fun OrderInfoCard(orderInfo: OrderInfo, amountText: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(
                text = orderInfo.title,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface
            )
            orderInfo.description?.let {
                Text(text = it, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Text(
                text = "订单号: ${orderInfo.orderId}",
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = amountText,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary
            )
        }
    }
}

/**
 * 支付结果状态（图标、标题、说明）
 */
@Composable
private fun PaymentStatusContent(
    icon: ImageVector,
    iconTint: Color,
    title: String,
    message: String
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Icon(imageVector = icon, contentDescription = null, tint = iconTint, modifier = Modifier.size(64.dp))
        Text(text = title, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
        Text(text = message, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Preview(showBackground = true)
@Composable
private fun PaymentScreenPreview() {
    PaymentScreen(
        orderInfo = OrderInfo(
            orderId = "ORDER_123456789",
            title = "测试商品",
            description = "这是一个测试商品",
            amount = 99.99
        )
    )
}
