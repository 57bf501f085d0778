package com.evdanex.roadtravel.basiclibrary.location.compose

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Retry icon tinted with the theme's primary color.
 */
internal val retryIconContent: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = "重试",
        tint = MaterialTheme.colorScheme.primary
    )
}
