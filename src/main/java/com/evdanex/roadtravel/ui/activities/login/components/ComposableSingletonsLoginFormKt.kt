/*
 * Holds four composable content lambdas with a RowScope receiver, each kept as a field of a
 * singleton object so it is built once when the object initializes. They form two identical pairs.
 * One pair is a plain 14 sp "登录" label. The other pair is an icon-and-text row.
 */
package com.evdanex.roadtravel.ui.activities.login.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evdanex.roadtravel.R

internal object ComposableSingletonsLoginFormKt {
  /**
   * A plain 14 sp label; the RowScope receiver lets it fill any content slot typed as RowScope
   * content.
   */
  internal val `lambda$1086838054`: @Composable RowScope.() -> Unit = {
    Text(text = "登录", fontSize = 14.sp)
  }

  /**
   * The login_wx image is drawn at a fixed 25 by 20 dp, followed by an 8 dp gap and the label;
   * CenterVertically lines the icon and text up on one centre line.
   */
  internal val `lambda$-93543002`: @Composable RowScope.() -> Unit = {
    Row(modifier = Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment =
        Alignment.CenterVertically) {
      Image(painter = painterResource(R.drawable.login_wx), contentDescription = "微信图标",
          modifier = Modifier.size(25.dp, 20.dp))
      Spacer(modifier = Modifier.width(8.dp))
      Text(text = "微信登录", color = Color(4283214911), fontSize = 14.sp)
    }
  }

  /**
   * Matches `lambda$1086838054` exactly, so editing one label leaves the other unchanged.
   */
  internal val `lambda$1790418978`: @Composable RowScope.() -> Unit = {
    Text(text = "登录", fontSize = 14.sp)
  }

  /**
   * Duplicates `lambda$-93543002`, so any change to the icon row has to be made in both.
   */
  internal val `lambda$-1401622366`: @Composable RowScope.() -> Unit = {
    Row(modifier = Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment =
        Alignment.CenterVertically) {
      Image(painter = painterResource(R.drawable.login_wx), contentDescription = "微信图标",
          modifier = Modifier.size(25.dp, 20.dp))
      Spacer(modifier = Modifier.width(8.dp))
      Text(text = "微信登录", color = Color(4283214911), fontSize = 14.sp)
    }
  }
}
