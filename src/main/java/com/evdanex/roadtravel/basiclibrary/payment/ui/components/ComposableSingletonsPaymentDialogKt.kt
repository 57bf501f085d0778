/*
 * Keeps four stored composable lambdas: a full payment dialog offering every payment type, a
 * column of method items with one disabled, a 14 sp text label, and a close icon. Each is created
 * once when the object initializes, so callers reuse one instance instead of building a new lambda
 * on each composition. The sample lambdas pass empty callbacks, so selecting, dismissing or
 * clicking changes nothing.
 */
package com.evdanex.roadtravel.basiclibrary.payment.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentType

// Shared composable lambdas used by the payment dialog and its previews.
@OptIn(ComposeCompilerApi::class)
internal object ComposableSingletonsPaymentDialogKt {
  val `lambda$1238089879`: @Composable () -> Unit = composableLambdaInstance(
      1238089879, false) @Composable {
    PaymentDialog(
        amount = 99.99,
        availablePaymentMethods = PaymentType.values().toList(),
        onPaymentMethodSelected = {},
        onDismiss = {})
  } as @Composable () -> Unit

  val `lambda$86930659`: @Composable () -> Unit = composableLambdaInstance(
      86930659, false) @Composable {
    Column(modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
      PaymentMethodItem(
          paymentType = PaymentType.ALIPAY,
          onClick = {})
      PaymentMethodItem(
          paymentType = PaymentType.WECHAT_PAY,
          onClick = {})
      // Only this item passes enabled = false, showing the disabled state; the other two use
      // PaymentMethodItem's default.
      PaymentMethodItem(
          paymentType = PaymentType.UNION_PAY,
          onClick = {},
          enabled = false)
    }
  } as @Composable () -> Unit

  /**
   * The RowScope receiver means this can only be invoked inside a Row-scoped content slot, such as
   * a button's content. Unlike the other three, it is a plain lambda and is not wrapped with
   * composableLambdaInstance.
   */
  val `lambda$-1510412149`: @Composable RowScope.() -> Unit = {
    Text(
        text = "取消",
        fontSize = 14.sp)
  }

  val `lambda$-1275549156`: @Composable () -> Unit = composableLambdaInstance(
      -1275549156, false) @Composable {
    // The content description gives screen readers a label for the icon, and the tint comes from
    // the current MaterialTheme color scheme.
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "关闭",
        tint = MaterialTheme.colorScheme.onSurfaceVariant)
  } as @Composable () -> Unit
}
