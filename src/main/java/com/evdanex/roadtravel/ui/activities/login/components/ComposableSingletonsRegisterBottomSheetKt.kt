/*
 * Holds five fixed composable text lambdas as fields of one singleton object. Three take a
 * RowScope receiver: a register label, an agree-and-register action and a gray cancel action. Two
 * take no receiver: a bold 18 sp title and a gray 14 sp message about the user agreement and
 * privacy policy.
 */
package com.evdanex.roadtravel.ui.activities.login.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsRegisterBottomSheetKt {
  /**
   * Setting lineHeight equal to fontSize adds no extra leading around the text.
   */
  internal val `lambda$2007819813`: @Composable RowScope.() -> Unit = {
    Text(text = "注册", fontSize = 14.sp, lineHeight = 14.sp)
  }

  internal val `lambda$664636149`: @Composable RowScope.() -> Unit = {
    Text(text = "同意并注册", color = Color(4279800063), fontWeight = FontWeight.Medium)
  }

  internal val `lambda$-683497421`: @Composable RowScope.() -> Unit = {
    Text(text = "取消", color = Color.Gray)
  }

  internal val `lambda$-1227172658`: @Composable () -> Unit = {
    Text(text = "用户协议和隐私政策", fontSize = 18.sp, fontWeight = FontWeight.Bold)
  }

  internal val `lambda$-1901239443`: @Composable () -> Unit = {
    Text(text = "注册需要同意用户协议和隐私政策，是否同意并继续注册？", color = Color.Gray, fontSize = 14.sp)
  }
}
