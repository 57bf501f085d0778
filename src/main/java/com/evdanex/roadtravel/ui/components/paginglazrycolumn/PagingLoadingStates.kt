/*
 * Provides the stock composables for a paged list's transient states: a centered spinner with text
 * for the first load, an error block whose message comes from the throwable's
 * toUserFriendlyMessage extension, and a small inline spinner while more pages load. Each takes
 * the caller's modifier and then adds full width and its own padding, so callers can add padding
 * but not remove it.
 */
package com.evdanex.roadtravel.ui.components.paginglazrycolumn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * 默认初始加载中组件
 */
@Composable
fun DefaultLoadingItem(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The first load uses a 32dp spinner, larger than the 16dp one in LoadMoreIndicator, which
        // sets the two states apart.
        CircularProgressIndicator(modifier = Modifier.size(32.dp))
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "加载中...",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * 默认错误组件
 * onRetry 为 null 时不显示重试按钮
 */
@Composable
fun DefaultErrorItem(
    throwable: Throwable,
    onRetry: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The text is centered because multi-line messages would otherwise align left inside the
        // centered column.
        Text(
            text = throwable.toUserFriendlyMessage(),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.error,
            textAlign = TextAlign.Center
        )
        // When onRetry is null, the spacer and the button are both skipped, leaving only the
        // message.
        if (onRetry != null) {
            Spacer(modifier = Modifier.height(8.dp))
            // The button uses the theme error color so it matches the message text above it.
            Button(
                onClick = onRetry,
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                content = ComposableSingletonsPagingLoadingStatesKt.lambda_314186124
            )
        }
    }
}

/**
 * 加载更多指示器
 */
@Composable
fun LoadMoreIndicator(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(12.dp),
        contentAlignment = Alignment.Center
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // strokeWidth is cut to 2dp to keep the 16dp spinner in proportion beside the small
            // text.
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "加载更多...",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
