/*
 * Adds ViewModel and StateFlow extensions that run work in viewModelScope under a logging
 * exception handler and map its results into UiState or Boolean loading flows. Most launch helpers
 * go through safeLaunch, so an uncaught failure is logged and then passed to the caller's onError
 * when one is given. Flow-side helpers turn Resource or plain values into UiState streams.
 * StateFlow helpers change a value with one write after computing it. The remaining helpers cover
 * logging, cleanup on scope completion and building handlers or scopes.
 */
package com.evdanex.roadtravel.basiclibrary.mvvm.extensions

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.state.Resource
import com.evdanex.roadtravel.basiclibrary.mvvm.state.UiState
import com.evdanex.roadtravel.basiclibrary.mvvm.state.toUiState

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.job
import kotlinx.coroutines.plus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart

/**
 * ViewModel扩展函数
 * @description 提供ViewModel的便捷操作扩展
 */

/**
 * 安全的协程启动
 * 自动处理异常并记录日志
 */
fun ViewModel.safeLaunch(
    onError: ((Throwable) -> Unit)? = null,
    block: suspend CoroutineScope.() -> Unit
): Job {
    // The handler only sees exceptions that escape the launched coroutine, because that coroutine
    // is a direct child of viewModelScope. CancellationException never reaches it. With no onError
    // the same throwable is logged twice: once with the class tag and once with the generic
    // message.
    val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        LogManager.e(throwable, "[%s] 协程异常", this::class.simpleName)
        if (onError != null) {
            onError(throwable)
        } else {
            // 默认异常处理：记录日志
            LogManager.e(throwable, "ViewModel协程执行异常")
        }
    }
    
    // The returned Job lets callers cancel this one block without cancelling the rest of
    // viewModelScope.
    return viewModelScope.launch(exceptionHandler) {
        block()
    }
}

/**
 * 启动带加载状态的协程
 */
fun ViewModel.launchWithLoading(
    loadingState: MutableStateFlow<Boolean>,
    onError: ((Throwable) -> Unit)? = null,
    block: suspend CoroutineScope.() -> Unit
) {
    // The flag is set inside the coroutine, so it turns true only once the coroutine starts
    // running.
    safeLaunch(onError = onError) {
        loadingState.value = true
        try {
            block()
        } finally {
            // Resetting in finally clears the flag on success, on exception and on cancellation
            // alike.
            loadingState.value = false
        }
    }
}

/**
 * 启动带UI状态的协程
 */
fun <T> ViewModel.launchWithUiState(
    uiState: MutableStateFlow<UiState<T>>,
    loadingMessage: String = "加载中...",
    block: suspend CoroutineScope.() -> T
) {
    safeLaunch {
        uiState.value = UiState.Loading(loadingMessage)
        try {
            val result = block()
            uiState.value = UiState.Success(result)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // Only Exception subclasses land here, so other Throwables go to safeLaunch's handler
            // and the state stays Loading.
            uiState.value = UiState.Error(exception, exception.message ?: "操作失败")
        }
    }
}

/**
 * 创建UI状态流
 */
fun <T> ViewModel.createUiStateFlow(initialState: UiState<T> = UiState.Idle): MutableStateFlow<UiState<T>> {
    return MutableStateFlow(initialState)
}

/**
 * 创建加载状态流
 */
fun ViewModel.createLoadingStateFlow(initialLoading: Boolean = false): MutableStateFlow<Boolean> {
    return MutableStateFlow(initialLoading)
}

/**
 * 更新UI状态的便捷方法
 */
fun <T> MutableStateFlow<UiState<T>>.setSuccess(data: T, message: String = "") {
    this.value = UiState.Success(data, message)
}

fun <T> MutableStateFlow<UiState<T>>.setError(
    throwable: Throwable? = null,
    message: String = "操作失败",
    code: Int = -1
) {
    // The code defaults to -1 when the caller gives none.
    this.value = UiState.Error(throwable, message, code)
}

fun <T> MutableStateFlow<UiState<T>>.setLoading(message: String = "加载中...") {
    this.value = UiState.Loading(message)
}

fun <T> MutableStateFlow<UiState<T>>.setEmpty(message: String = "暂无数据") {
    this.value = UiState.Empty(message)
}

fun <T> MutableStateFlow<UiState<T>>.setIdle() {
    this.value = UiState.Idle
}

/**
 * Flow扩展函数
 */

/**
 * 将Resource流转换为UI状态
 */
fun <T> Flow<Resource<T>>.toUiStateFlow(): Flow<UiState<T>> {
    // The catch sits after map, so it also covers exceptions thrown by toUiState. After emitting
    // the Error the flow completes and stops collecting upstream.
    return this.map { resource -> resource.toUiState() }
        .catch { throwable ->
            emit(UiState.Error(throwable, throwable.message ?: "未知错误"))
        }
}

/**
 * 转换为带加载状态和错误处理的UI状态流
 */
fun <T> Flow<T>.withLoadingState(): Flow<UiState<T>> {
    // Loading is emitted before upstream is collected. Because catch comes last, it covers
    // failures from upstream, map and onStart, but not from downstream collectors.
    return this
        .map<T, UiState<T>> { data -> UiState.Success(data) }
        .onStart { emit(UiState.Loading()) }
        .catch { throwable ->
            emit(UiState.Error(throwable, throwable.message ?: "操作失败"))
        }
}

/**
 * 状态处理扩展
 */

/**
 * 处理Resource类型的便捷方法
 */
fun <T> ViewModel.handleResourceFlow(
    resourceFlow: Flow<Resource<T>>,
    uiState: MutableStateFlow<UiState<T>>,
    onSuccess: ((T) -> Unit)? = null,
    onError: ((Throwable?, String, Int) -> Unit)? = null
) {
    safeLaunch {
        // collect suspends until resourceFlow completes, so this coroutine lives as long as the
        // flow or the ViewModel scope. Each callback runs only after uiState has been set.
        resourceFlow.collect { resource ->
            when (resource) {
                is Resource.Success -> {
                    uiState.setSuccess(resource.data)
                    onSuccess?.invoke(resource.data)
                }
                is Resource.Error -> {
                    uiState.setError(resource.exception, resource.message, resource.code)
                    onError?.invoke(resource.exception, resource.message, resource.code)
                }
                is Resource.Loading -> {
                    // A Loading resource that carries cached data is shown as Success, and a
                    // Loading without data is shown as Loading.
                    resource.data?.let { data ->
                        uiState.setSuccess(data)
                    } ?: run {
                        uiState.setLoading()
                    }
                }
            }
        }
    }
}

/**
 * 状态保持扩展
 */

/**
 * 安全的状态更新
 */
fun <T> MutableStateFlow<T>.safeUpdate(update: (T) -> T) {
    // If update throws, the exception is logged and the value stays unchanged.
    try {
        this.value = update(this.value)
    } catch (exception: Exception) {
        LogManager.e(exception, "StateFlow更新失败")
    }
}

/**
 * 条件更新状态
 */
fun <T> MutableStateFlow<T>.updateIf(
    condition: (T) -> Boolean,
    update: (T) -> T
) {
    // The condition and the update each read the current value separately.
    if (condition(this.value)) {
        this.value = update(this.value)
    }
}

/**
 * 批量状态更新
 */
fun <T> MutableStateFlow<T>.batchUpdate(vararg updates: (T) -> T) {
    // The updates are chained on a local copy. For example, with value 1 and updates (+1) then
    // (×3) the result is 6. Collectors see only the final value.
    var currentValue = this.value
    updates.forEach { update ->
        currentValue = update(currentValue)
    }
    this.value = currentValue
}

/**
 * 记录StateFlow创建日志并返回自身
 */
fun <T> StateFlow<T>.withLogging(tag: String): StateFlow<T> {
    // 仅记录日志
    LogManager.d("[%s] StateFlow创建: %s", tag, this::class.simpleName)
    return this
}

/**
 * ViewModel调试扩展
 */

/**
 * 记录ViewModel操作
 */
fun ViewModel.logOperation(operation: String, details: String = "") {
    LogManager.d("[%s] %s %s", this::class.simpleName, operation, details)
}

/**
 * 清理资源
 */
fun ViewModel.onCleared(action: () -> Unit) {
    // The action runs when the scope's Job completes, which happens when viewModelScope is
    // cancelled.
    viewModelScope.coroutineContext.job.invokeOnCompletion { action() }
}

/**
 * ViewModel实用扩展函数
 */

/**
 * 获取ViewModel的简单类名
 */
fun ViewModel.getSimpleName(): String {
    // simpleName is null for anonymous classes, so the fallback name applies.
    return this::class.simpleName ?: "UnknownViewModel"
}

/**
 * 检查ViewModel是否处于活跃状态
 */
fun ViewModel.isActive(): Boolean {
    return try {
        // This returns false once the scope's Job has been cancelled, and also if reading it
        // throws.
        !viewModelScope.coroutineContext.job.isCancelled
    } catch (e: Exception) {
        false
    }
}

/**
 * 创建ViewModel专用的异常处理器
 */
fun ViewModel.createExceptionHandler(
    tag: String = getSimpleName(),
    onError: ((Throwable) -> Unit)? = null
): CoroutineExceptionHandler {
    return CoroutineExceptionHandler { _, throwable ->
        LogManager.e(throwable, "[%s] 协程异常", tag)
        // Unlike safeLaunch, nothing beyond the single tagged log is done when onError is null.
        onError?.invoke(throwable)
    }
}

/**
 * 创建安全的CoroutineScope（继承ViewModel的scope并添加异常处理）
 */
fun ViewModel.createSafeScope(
    tag: String = getSimpleName(),
    onError: ((Throwable) -> Unit)? = null
): CoroutineScope {
    val exceptionHandler = createExceptionHandler(tag, onError)
    // The scope keeps viewModelScope's Job, so coroutines launched in it are cancelled with the
    // ViewModel. The added handler takes the handler slot in the context.
    return viewModelScope + exceptionHandler
}
