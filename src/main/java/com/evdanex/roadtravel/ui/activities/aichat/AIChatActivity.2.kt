package com.evdanex.roadtravel.ui.activities.aichat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Callable only inside a Row's scope. The padding adds 4 dp above and below the 16 sp label.
 */
@Composable
private fun RowScope.LoginButtonLabel() {
    Text(
        text = "立即登录",
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier.padding(vertical = 4.dp)
    )
}
