/*
 * Holds the fixed text content of the login consent dialog as composable values that can be reused
 * without rebuilding. There is a bold 18sp title naming the user agreement and privacy policy, a
 * gray 14sp prompt asking whether to agree and continue logging in, and two button labels: one for
 * agree and log in, and a gray one for cancel.
 */
package com.evdanex.roadtravel.ui.activities.login.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType

internal object ComposableSingletonsLoginScreenKt {
  internal val `lambda$-89093336`: @Composable () -> Unit = {
      Text(
          text = "用户协议和隐私政策",
          fontWeight = FontWeight.Bold,
          fontSize = TextUnit(18f,
              TextUnitType.Sp)
      )
  }

  internal val `lambda$-1912280599`: @Composable () -> Unit = {
      Text(
          text = "登录需要同意用户协议和隐私政策，是否同意并继续登录？",
          color = Color.Gray,
          fontSize = TextUnit(14f,
              TextUnitType.Sp)
      )
  }

  /**
   * The RowScope receiver matches the content slot type of Material3 buttons.
   */
  internal val `lambda$279062369`: @Composable RowScope.() -> Unit = {
      Text(
          text = "同意并登录",
          color = Color(0xFF1890FF),
          fontWeight = FontWeight.Medium
      )
  }

  internal val `lambda$927655139`: @Composable RowScope.() -> Unit = {
      Text(
          text = "取消",
          color = Color.Gray
      )
  }
}
