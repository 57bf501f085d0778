/*
 * Bridges ViewModel state into Jetpack Compose. StateFlows of UiState, Resource or Boolean are
 * collected with lifecycle awareness. The handler composables then switch on the state variant and
 * render either caller-supplied or default loading, error, empty and success slots. Event flows
 * are collected inside a LaunchedEffect, so callbacks run in a coroutine rather than during
 * recomposition. Small predicates over UiState feed the multi-state helpers, which choose a single
 * slot by a fixed priority: loading, then error, then success.
 */
package com.evdanex.roadtravel.basiclibrary.mvvm.extensions

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.evdanex.roadtravel.basiclibrary.mvvm.state.Event
import com.evdanex.roadtravel.basiclibrary.mvvm.state.Resource
import com.evdanex.roadtravel.basiclibrary.mvvm.state.UiState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

// ===== Compose状态收集扩展函数 =====

/**
 * 在Compose中收集UiState状态
 */
@Composable
fun <T> StateFlow<UiState<T>>.collectAsUiState(): State<UiState<T>> {
    // collectAsStateWithLifecycle starts from the StateFlow's current value. It collects only
    // while the lifecycle is at least STARTED, so updates are not gathered while the screen is in
    // the background.
    return collectAsStateWithLifecycle()
}

/**
 * 在Compose中收集资源状态
 */
@Composable
fun <T> StateFlow<Resource<T>>.collectAsResourceState(): State<Resource<T>> {
    return collectAsStateWithLifecycle()
}

/**
 * 在Compose中收集加载状态
 */
@Composable
fun StateFlow<Boolean>.collectAsLoadingState(): State<Boolean> {
    return collectAsStateWithLifecycle()
}

// ===== UiState处理扩展函数 =====

/**
 * 根据UiState状态显示不同的UI
 */
@Composable
fun <T> UiStateHandler(
    uiState: UiState<T>,
    onRetry: (() -> Unit)? = null,
    loadingContent: @Composable () -> Unit = { DefaultLoadingContent() },
    errorContent: @Composable (Throwable?, String, Int, (() -> Unit)?) -> Unit = { _, message, _, retry ->
        DefaultErrorContent(message, retry)
    },
    emptyContent: @Composable (String) -> Unit = { message ->
        DefaultEmptyContent(message)
    },
    successContent: @Composable (T) -> Unit
) {
    // Idle renders nothing at all, so the area stays blank until the state moves to another
    // variant.
    when (uiState) {
        is UiState.Idle -> {
            // 空闲状态，不显示任何内容
        }
        is UiState.Loading -> {
            loadingContent()
        }
        is UiState.Success -> {
            successContent(uiState.data)
        }
        is UiState.Error -> {
            // onRetry is passed through unchanged. The default error slot shows a retry button
            // only when it is non-null.
            errorContent(uiState.exception, uiState.message, uiState.code, onRetry)
        }
        is UiState.Empty -> {
            emptyContent(uiState.message)
        }
    }
}

/**
 * 根据Resource状态显示不同的UI
 */
@Composable
fun <T> ResourceHandler(
    resource: Resource<T>,
    onRetry: (() -> Unit)? = null,
    successContent: @Composable (T) -> Unit,
    loadingContent: @Composable (T?) -> Unit = { oldData ->
        if (oldData != null) {
            // 显示旧数据和加载指示器
            Column {
                // With old data present, the stale success content is drawn first and the loading
                // indicator is stacked below it in the same Column.
                successContent(oldData)
                DefaultLoadingContent()
            }
        } else {
            DefaultLoadingContent()
        }
    },
    errorContent: @Composable (Throwable?, String, Int, (() -> Unit)?) -> Unit = { _, message, _, retry ->
        DefaultErrorContent(message, retry)
    }
) {
    when (resource) {
        is Resource.Success -> {
            successContent(resource.data)
        }
        is Resource.Error -> {
            errorContent(resource.exception, resource.message, resource.code, onRetry)
        }
        is Resource.Loading -> {
            // resource.data may be null here. The default loadingContent then shows only the
            // indicator.
            loadingContent(resource.data)
        }
    }
}

// ===== 默认UI组件 =====

/**
 * 默认加载内容
 */
@Composable
fun DefaultLoadingContent(
    message: String = "加载中..."
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator()
            // Passing an empty message leaves just the spinner with no label.
            if (message.isNotEmpty()) {
                Text(
                    text = message,
                    modifier = Modifier.padding(top = 16.dp),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

/**
 * 默认错误内容
 */
@Composable
fun DefaultErrorContent(
    message: String,
    onRetry: (() -> Unit)? = null
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = message,
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
            // With a null onRetry no button is shown. The default onError of
            // HandleMultipleUiStates never passes a retry, so its errors have no button.
            if (onRetry != null) {
                Button(
                    onClick = onRetry,
                    modifier = Modifier.padding(top = 16.dp)
                ) {
                    Text("重试")
                }
            }
        }
    }
}

/**
 * 默认空状态内容
 */
@Composable
fun DefaultEmptyContent(
    message: String = "暂无数据"
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = message,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

// ===== 一次性事件处理 =====

/**
 * 处理一次性事件
 */
@Composable
fun <T> HandleEvent(
    eventFlow: Flow<Event<T>>,
    onEvent: (T) -> Unit
) {
    // Keyed on eventFlow, so collection restarts only when a different flow is passed. It is
    // cancelled when this leaves composition. onEvent is not a key, so the lambda captured at
    // launch keeps being used until the flow changes.
    LaunchedEffect(eventFlow) {
        // Only content that getContentIfNotHandled returns as non-null reaches onEvent.
        eventFlow.collect { event ->
            event.getContentIfNotHandled()?.let { content ->
                onEvent(content)
            }
        }
    }
}

/**
 * 处理简单事件流
 */
@Composable
fun <T> HandleSimpleEvent(
    eventFlow: Flow<T>,
    onEvent: (T) -> Unit
) {
    LaunchedEffect(eventFlow) {
        // Unlike HandleEvent, every emission is delivered with no handled check. A flow that
        // replays values will fire onEvent again each time collection restarts.
        eventFlow.collect { event ->
            onEvent(event)
        }
    }
}

// ===== 状态扩展函数 =====

/**
 * 检查UiState是否为加载状态
 */
@Composable
fun <T> UiState<T>.isLoading(): Boolean = this is UiState.Loading

/**
 * 检查UiState是否为错误状态
 */
@Composable
fun <T> UiState<T>.isError(): Boolean = this is UiState.Error

/**
 * 检查UiState是否为成功状态
 */
@Composable
fun <T> UiState<T>.isSuccess(): Boolean = this is UiState.Success

/**
 * 获取UiState中的数据
 */
@Composable
fun <T> UiState<T>.getDataInCompose(): T? {
    // Loading, Error, Empty and Idle all yield null, so null cannot tell these apart.
    return if (this is UiState.Success) this.data else null
}

// ===== 多状态处理 =====

/**
 * 处理多个UiState的组合状态
 */
@Composable
fun <T1, T2> HandleMultipleUiStates(
    state1: UiState<T1>,
    state2: UiState<T2>,
    onBothSuccess: @Composable (T1, T2) -> Unit,
    onLoading: @Composable () -> Unit = { DefaultLoadingContent() },
    onError: @Composable (String) -> Unit = { message ->
        DefaultErrorContent(message)
    }
) {
    // Branch order sets the priority. For example, state1 = Error with state2 = Loading shows
    // onLoading. If neither state is loading or an error and they are not both Success, for
    // instance one is Idle or Empty, nothing is rendered.
    when {
        // 任一状态为加载中
        state1.isLoading() || state2.isLoading() -> {
            onLoading()
        }
        // 任一状态为错误
        state1.isError() -> {
            onError(state1.errorMessage)
        }
        // This is reached only when state1 is not an error, so state1's message takes precedence
        // when both fail.
        state2.isError() -> {
            onError(state2.errorMessage)
        }
        // 两个状态都成功
        state1.isSuccess() && state2.isSuccess() -> {
            // The casts rely on the isSuccess checks in this same branch condition.
            onBothSuccess((state1 as UiState.Success<T1>).data, (state2 as UiState.Success<T2>).data)
        }
    }
}

// ===== 状态组合工具 =====

/**
 * 创建状态组合配置
 */
@Composable
fun <T> rememberStateConfig(
    uiState: UiState<T>,
    onRetry: (() -> Unit)? = null
): Pair<UiState<T>, (() -> Unit)?> {
    // The same Pair instance is returned until uiState or onRetry changes by equality. A new
    // lambda instance passed on each recomposition produces a new Pair every time.
    return remember(uiState, onRetry) {
        uiState to onRetry
    }
}

/**
 * 状态检查工具
 */
@Composable
fun hasAnyLoading(vararg states: UiState<*>): Boolean {
    // An empty argument list returns false.
    return states.any { it.isLoading() }
}

/**
 * Same check as hasAnyLoading, but for the Error variant. With no arguments it returns false.
 */
@Composable
fun hasAnyError(vararg states: UiState<*>): Boolean {
    return states.any { it.isError() }
}

/**
 * Takes the message of the first Error in argument order. It returns an empty string when there is
 * no error or no arguments.
 */
@Composable
fun getFirstErrorMessage(vararg states: UiState<*>): String {
    return states.firstOrNull { it.isError() }?.errorMessage ?: ""
}
