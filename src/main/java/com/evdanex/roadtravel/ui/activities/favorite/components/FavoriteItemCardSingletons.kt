/*
 * Holds four ready-made composable content blocks for a favorite item card: a delete icon, a small
 * white "查看原因" label and two 26dp PDF images. Because they are object fields, each lambda is
 * created once and the same instance is reused wherever it is passed.
 */
package com.evdanex.roadtravel.ui.activities.favorite.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evdanex.roadtravel.R

internal object FavoriteItemCardSingletons {
  internal val lambda151037258: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Outlined.DeleteOutline,
      contentDescription = "取消收藏"
    )
  }

  /**
   * The RowScope receiver means this block can only be passed where a Row-scoped content slot is
   * expected.
   */
  internal val lambda_940326594: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = "查看原因",
      color = Color.White,
      fontSize = 12.sp
    )
  }

  /**
   * The two PDF images differ only in drawable and content description, which accessibility
   * services announce.
   */
  internal val lambda_595393123: @Composable () -> Unit = @Composable {
    Image(
      painter = painterResource(id = R.drawable.download_pdf),
      contentDescription = "下载PDF",
      modifier = Modifier.size(26.dp)
    )
  }

  internal val lambda_2115926028: @Composable () -> Unit = @Composable {
    Image(
      painter = painterResource(id = R.drawable.view_pdf),
      contentDescription = "查看PDF",
      modifier = Modifier.size(26.dp)
    )
  }
}
