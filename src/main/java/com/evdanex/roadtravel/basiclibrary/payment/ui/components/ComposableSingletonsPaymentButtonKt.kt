/*
 * Holds one stored composable lambda that renders a fixed sample of the payment buttons in a
 * padded column with 16 dp gaps. The object builds it once, so every caller shares the same
 * instance, and all result handlers are empty, so tapping does nothing.
 */
package com.evdanex.roadtravel.basiclibrary.payment.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentType

// Shared composable lambda showing the payment buttons stacked in a column.
@OptIn(ComposeCompilerApi::class)
internal object ComposableSingletonsPaymentButtonKt {
  /**
   * The numeric key identifies this lambda's group, and false marks it as not tracking captured
   * values, which fits because the body captures nothing.
   */
  val `lambda$-1935472553`: @Composable () -> Unit = composableLambdaInstance(
      -1935472553, false) @Composable {
    Column(modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)) {
      // This button gets only an amount, while the two below each pin one payment type.
      PaymentButton(
          amount = 99.99,
          onPaymentResult = {})
      SinglePaymentButton(
          paymentType = PaymentType.ALIPAY,
          amount = 99.99,
          onPaymentResult = {})
      SinglePaymentButton(
          paymentType = PaymentType.WECHAT_PAY,
          amount = 99.99,
          onPaymentResult = {})
    }
  } as @Composable () -> Unit
}
