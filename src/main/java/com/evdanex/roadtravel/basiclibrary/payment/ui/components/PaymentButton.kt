/*
 * Composable payment buttons that turn a tap into a PaymentRequest and pass it to
 * PaymentViewModel.startPayment along with a remembered PaymentCallback. PaymentButton pays at
 * once when exactly one method is offered; otherwise it opens PaymentDialog and pays with the
 * method the user picks. SinglePaymentButton always pays with its fixed method and takes its color
 * from that method. Each button keeps a local isLoading flag: the callback sets it when the
 * payment starts and clears it on success, cancel or error, which disables the button and shows a
 * spinner. When no view model is passed, one is obtained from the composition and initialised with
 * the context.
 */
package com.evdanex.roadtravel.basiclibrary.payment.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evdanex.roadtravel.basiclibrary.payment.core.PaymentCallback
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentRequest
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentResult
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentType
import com.evdanex.roadtravel.basiclibrary.payment.state.PaymentViewModel

import java.math.BigDecimal
import java.util.Locale

/**
 * 支付按钮组件
 * 提供开箱即用的支付按钮，支持自定义选择支付方式
 */
@Composable
fun PaymentButton(
    // 基础参数
    amount: Double,                                              // 支付金额
    paymentTypes: List<PaymentType> = PaymentType.values().toList(), // 可用支付方式
    orderId: String? = null,                                     // 订单ID（可选，会自动生成）
    title: String? = "商品购买",                                 // 商品标题
    description: String? = null,                                 // 商品描述

    // 回调函数
    onPaymentResult: (PaymentResult) -> Unit,                    // 支付结果回调

    // UI自定义
    modifier: Modifier = Modifier,
    enabled: Boolean = true,                                     // 按钮是否可用
    buttonText: String? = null,                                  // 自定义按钮文字

    // 高级配置
    viewModel: PaymentViewModel? = null                          // 可选的ViewModel
) {
    // The context is read during composition and captured by the click lambdas, because
    // startPayment is a plain function and cannot read LocalContext itself.
    val context = LocalContext.current
    val paymentViewModel = viewModel ?: defaultPaymentViewModel()
    // showDialog controls the PaymentDialog below, and only paymentCallback changes isLoading.
    var showDialog by remember { mutableStateOf(false) }
    var isLoading by remember { mutableStateOf(false) }

    // 支付回调
    val paymentCallback = remember {
        object : PaymentCallback {

            override fun onPaymentStart(orderId: String, paymentType: PaymentType) {
                isLoading = true
            }

            override fun onPaymentSuccess(result: PaymentResult.Success) {
                isLoading = false
                onPaymentResult(result)
            }

            override fun onPaymentCancel(result: PaymentResult.Cancel) {
                isLoading = false
                onPaymentResult(result)
            }

            override fun onPaymentError(result: PaymentResult.Error) {
                isLoading = false
                onPaymentResult(result)
            }

            /**
             * Processing passes the result on but leaves isLoading true, so the button stays
             * disabled with its spinner until a success, cancel or error callback arrives.
             */
            override fun onPaymentProcessing(result: PaymentResult.Processing) {
                onPaymentResult(result)
            }
        }
    }

    // An empty paymentTypes list also takes the else branch, so it opens the dialog with no
    // methods instead of paying.
    Button(
        onClick = {
            if (paymentTypes.size == 1) {
                // 只有一种支付方式，直接支付
                startPayment(
                    context = context,
                    paymentType = paymentTypes.first(),
                    amount = amount,
                    orderId = orderId,
                    title = title,
                    description = description,
                    callback = paymentCallback,
                    viewModel = paymentViewModel
                )
            } else {
                // 多种支付方式，显示选择对话框
                showDialog = true
            }
        },
        modifier = modifier
            .fillMaxWidth()
            .height(56.dp),
        enabled = enabled && !isLoading,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary
        )
    ) {
        // While loading, the button is also disabled through enabled && !isLoading, so further
        // taps cannot start a second payment until a final callback clears the flag.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text("支付中...")
        } else {
            // Without buttonText, the label shows the amount with two decimals in the default
            // locale: 12.5 gives "立即支付 ¥12.50", and a locale that uses a comma separator gives
            // "¥12,50".
            Text(
                text = buttonText ?: "立即支付 ¥${String.format(Locale.getDefault(), "%.2f", amount)}",
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }

    // 支付方式选择对话框
    if (showDialog) {
        // Selecting a method hides the dialog before the payment starts, so it does not stay open
        // over the loading state; dismissing it only hides it and starts nothing.
        PaymentDialog(
            amount = amount,
            availablePaymentMethods = paymentTypes,
            onPaymentMethodSelected = { paymentType ->
                showDialog = false
                startPayment(
                    context = context,
                    paymentType = paymentType,
                    amount = amount,
                    orderId = orderId,
                    title = title,
                    description = description,
                    callback = paymentCallback,
                    viewModel = paymentViewModel
                )
            },
            onDismiss = {
                showDialog = false
            }
        )
    }
}

/**
 * 简化版支付按钮
 * 直接指定支付方式，无需选择
 */
@Composable
fun SinglePaymentButton(
    paymentType: PaymentType,
    amount: Double,
    orderId: String? = null,
    title: String? = "商品购买",
    description: String? = null,
    onPaymentResult: (PaymentResult) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    viewModel: PaymentViewModel? = null
) {
    val context = LocalContext.current
    val paymentViewModel = viewModel ?: defaultPaymentViewModel()
    var isLoading by remember { mutableStateOf(false) }

    // As in PaymentButton, the callback is remembered without keys; onPaymentProcessing is not
    // overridden here, so this object does not pass processing results to onPaymentResult.
    val paymentCallback = remember {
        object : PaymentCallback {
            override fun onPaymentStart(orderId: String, paymentType: PaymentType) {
                isLoading = true
            }

            override fun onPaymentSuccess(result: PaymentResult.Success) {
                isLoading = false
                onPaymentResult(result)
            }

            override fun onPaymentCancel(result: PaymentResult.Cancel) {
                isLoading = false
                onPaymentResult(result)
            }

            override fun onPaymentError(result: PaymentResult.Error) {
                isLoading = false
                onPaymentResult(result)
            }
        }
    }

    Button(
        onClick = {
            startPayment(
                context = context,
                paymentType = paymentType,
                amount = amount,
                orderId = orderId,
                title = title,
                description = description,
                callback = paymentCallback,
                viewModel = paymentViewModel
            )
        },
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp),
        enabled = enabled && !isLoading,
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = getPaymentTypeColor(paymentType),
            contentColor = Color.White
        )
    ) {
        // While loading, the spinner takes the icon's place, and both branches keep an 8dp spacer
        // before the shared Text below.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
            Spacer(modifier = Modifier.width(8.dp))
        } else {
            Icon(
                painter = painterResource(paymentType.iconRes),
                contentDescription = null,
                modifier = Modifier.size(20.dp)
            )
            Spacer(modifier = Modifier.width(8.dp))
        }

        // The label switches to "支付中..." while loading; when idle it shows the method's name from
        // its string resource.
        Text(
            text = if (isLoading) "支付中..." else stringResource(paymentType.displayNameRes),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
/**
 * 未传入ViewModel时使用的默认ViewModel（与PaymentScreen一样先初始化）
 */
@Composable
private fun defaultPaymentViewModel(): PaymentViewModel {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so buttons under
    // the same owner share one PaymentViewModel. LaunchedEffect is keyed on that instance, so init
    // runs when this call enters composition with it, not on every recomposition.
    val context = LocalContext.current
    val paymentViewModel: PaymentViewModel = androidx.lifecycle.viewmodel.compose.viewModel()
    LaunchedEffect(paymentViewModel) { paymentViewModel.init(context) }
    return paymentViewModel
}

/**
 * 获取支付方式对应的颜色
 */
private fun getPaymentTypeColor(paymentType: PaymentType): Color {
    // This when is used as an expression without an else, so it must cover every PaymentType
    // constant; adding a constant will not compile until it gets a color here.
    return when (paymentType) {
        PaymentType.ALIPAY -> Color(0xFF1677FF)
        PaymentType.WECHAT_PAY -> Color(0xFF07C160)
        PaymentType.UNION_PAY -> Color(0xFFE21836)
    }
}

/**
 * 启动支付
 */
private fun startPayment(
    context: android.content.Context,
    paymentType: PaymentType,
    amount: Double,
    orderId: String?,
    title: String?,
    description: String?,
    callback: PaymentCallback,
    viewModel: PaymentViewModel?
) {
    // A missing orderId is replaced with "ORDER_" plus the current epoch milliseconds, so a value
    // of 1234 gives "ORDER_1234". The id is built on each call, so every tap without an orderId
    // gets a fresh one.
    val finalOrderId = orderId ?: "ORDER_${System.currentTimeMillis()}"
    // BigDecimal.valueOf goes through Double.toString, so 0.1 becomes exactly 0.1 rather than the
    // long binary expansion that new BigDecimal(0.1) would give. A null title becomes an empty
    // string, while description stays nullable.
    val paymentRequest = PaymentRequest(
        orderId = finalOrderId,
        amount = BigDecimal.valueOf(amount),
        title = title.orEmpty(),
        description = description
    )

    // With a null viewModel this call does nothing, so no callback fires and isLoading stays
    // unchanged.
    viewModel?.startPayment(context, paymentType, paymentRequest, callback)
}

@Preview(showBackground = true)
@Composable
private fun PaymentButtonPreview() {
    // The preview content is wrapped in MaterialTheme so that the MaterialTheme.colorScheme
    // lookups resolve.
    MaterialTheme {
        ComposableSingletonsPaymentButtonKt.`lambda$-1935472553`()
    }
}
