/*
 * Default composable lambdas that the Compose extensions fall back to for loading, error, empty
 * and retry-button UI. Both four-argument error lambdas ignore the Throwable and Int they receive,
 * and pass only the message and the optional retry callback to DefaultErrorContent.
 */
package com.evdanex.roadtravel.basiclibrary.mvvm.extensions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Compose 扩展中使用的默认 Composable 内容
 */
internal object ComposeExtensionDefaults {

    val loadingContent: @Composable () -> Unit = {
        DefaultLoadingContent()
    }

    val errorContent: @Composable (Throwable?, String, Int, (() -> Unit)?) -> Unit =
        { _, message, _, onRetry ->
            DefaultErrorContent(message, onRetry)
        }

    val emptyContent: @Composable (String) -> Unit = { message ->
        DefaultEmptyContent(message)
    }

    val pagedErrorContent: @Composable (Throwable?, String, Int, (() -> Unit)?) -> Unit =
        { _, message, _, onRetry ->
            DefaultErrorContent(message, onRetry)
        }

    // 错误内容中重试按钮的文字
    val retryButtonContent: @Composable RowScope.() -> Unit = {
        Text("重试")
    }

    val resultLoadingContent: @Composable () -> Unit = {
        DefaultLoadingContent()
    }

    /**
     * Takes only a message and passes no retry callback.
     */
    val resultErrorContent: @Composable (String) -> Unit = { message ->
        DefaultErrorContent(message)
    }
}
