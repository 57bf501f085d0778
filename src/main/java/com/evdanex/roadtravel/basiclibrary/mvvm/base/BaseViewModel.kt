/*
 * Base ViewModel that keeps one screen state of type S in a StateFlow, a global loading flag, and
 * three event streams (UI messages, navigation, custom) for the view to collect. Subclasses supply
 * the first state, change it through updateState or setState, and send events through the
 * protected helpers. Coroutines started with launch or launchWithLoading run in viewModelScope
 * plus an exception handler, so an uncaught failure is logged and passed to handleException, which
 * reports it as a toast event.
 */
package com.evdanex.roadtravel.basiclibrary.mvvm.base

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.mvvm.state.Event
import com.evdanex.roadtravel.basiclibrary.mvvm.state.EventHandler
import com.evdanex.roadtravel.basiclibrary.mvvm.state.NavigationEvent
import com.evdanex.roadtravel.basiclibrary.mvvm.state.Resource
import com.evdanex.roadtravel.basiclibrary.mvvm.state.UiEvent

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

abstract class BaseViewModel<S : Any> : ViewModel() {

    companion object {
        private const val TAG = "BaseViewModel"
    }

    // UI状态流
    private val _uiState = MutableStateFlow(createInitialState())
    /**
     * The initial value comes from createInitialState() while the base class is being constructed,
     * before subclass property initializers run, so an override must not read the subclass's own
     * fields.
     */
    val uiState: StateFlow<S> = _uiState.asStateFlow()

    // 加载状态（全局）
    val _isLoading = MutableStateFlow(false)
    /**
     * launchWithLoading resets this to false in a finally block, so the flag clears whether its
     * block succeeds, throws or is cancelled.
     */
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // 事件处理器
    private val uiEventHandler = EventHandler<UiEvent>()
    val uiEvents: SharedFlow<Event<UiEvent>> = uiEventHandler.events

    private val navigationEventHandler = EventHandler<NavigationEvent>()
    val navigationEvents: SharedFlow<Event<NavigationEvent>> = navigationEventHandler.events

    private val _customEvents = MutableSharedFlow<Event<Any>>(
        replay = 0,
        extraBufferCapacity = 1
    )

    /**
     * With no replay, a custom event sent while nothing collects is lost; with a collector, one
     * event can wait in the buffer, and a further tryEmit while it is full returns false and that
     * event is dropped.
     */
    val customEvents: SharedFlow<Event<Any>> = _customEvents.asSharedFlow()

    /**
     * 创建初始状态
     */
    protected abstract fun createInitialState(): S

    /**
     * 获取当前状态
     */
    val currentState: S
        get() = _uiState.value

    /**
     * 更新状态
     */
    fun updateState(update: S.() -> S) {
        // Retries until the write is based on the latest state, so concurrent updates are kept.
        // Returning the same or an equal state emits nothing, since StateFlow skips equal values.
        while (true) {
            val prev = _uiState.value
            // Under contention the lambda can run more than once, so it should only compute the
            // new state from the receiver and have no side effects.
            val next = prev.update()
            if (_uiState.compareAndSet(prev, next)) return
        }
    }

    /**
     * 设置状态
     */
    protected fun setState(newState: S) {
        // Overwrites without comparing; an updateState running at the same moment then fails its
        // compare and retries on top of this value.
        _uiState.value = newState
    }

    /**
     * 设置加载状态
     */
    protected fun setLoading(loading: Boolean) {
        _isLoading.value = loading
    }

    /**
     * 发送UI事件
     */
    protected fun sendUiEvent(event: UiEvent) {
        uiEventHandler.sendEvent(event)
    }

    /**
     * 发送导航事件
     */
    fun sendNavigationEvent(event: NavigationEvent) {
        navigationEventHandler.sendEvent(event)
    }

    /**
     * 发送自定义事件
     */
    protected fun sendCustomEvent(event: Any) {
        _customEvents.tryEmit(Event(event))
    }

    /**
     * 显示Toast
     */
    fun showToast(message: String) {
        sendUiEvent(UiEvent.ShowToast(message))
    }

    /**
     * 显示Snackbar
     */
    protected fun showSnackbar(message: String, actionLabel: String? = null) {
        sendUiEvent(UiEvent.ShowSnackbar(message, actionLabel))
    }

    /**
     * 显示对话框
     */
    protected fun showDialog(title: String, message: String) {
        sendUiEvent(UiEvent.ShowDialog(title, message))
    }

    /**
     * 显示错误
     */
    fun showError(message: String) {
        sendUiEvent(UiEvent.ShowToast(message))
    }

    /**
     * 返回上一页
     */
    protected fun navigateBack() {
        sendNavigationEvent(NavigationEvent.Back)
    }

    /**
     * 导航到指定路由
     */
    protected fun navigateTo(route: String) {
        sendNavigationEvent(NavigationEvent.ToRoute(route))
    }

    // 协程异常处理器
    private val exceptionHandler = CoroutineExceptionHandler { context, exception ->
        LogManager.e(exception, "[%s] 协程异常", this::class.simpleName)
        // Runs only for uncaught failures in coroutines started from safeViewModelScope;
        // cancellation never reaches it.
        handleException(exception)
    }

    /**
     * 获取安全的视图模型作用域
     */
    protected val safeViewModelScope: CoroutineScope =
        viewModelScope + exceptionHandler

    // ==================== 协程操作 ====================

    /**
     * 启动协程
     */
    protected fun launch(block: suspend CoroutineScope.() -> Unit) {
        safeViewModelScope.launch(block = block)
    }

    /**
     * 启动协程（带加载状态）
     */
    protected fun launchWithLoading(block: suspend CoroutineScope.() -> Unit) {
        safeViewModelScope.launch {
            setLoading(true)
            try {
                block()
            } finally {
                // The flag is cleared before a thrown exception moves on to the exception handler.
                setLoading(false)
            }
        }
    }

    /**
     * 处理Resource结果
     */
    protected fun <T> handleResource(
        resource: Resource<T>,
        onSuccess: (T) -> Unit,
        onError: ((Throwable?, String, Int?) -> Unit)? = null,
        onLoading: ((T?) -> Unit)? = null
    ) {
        when (resource) {
            is Resource.Success -> onSuccess(resource.data)
            is Resource.Error -> {
                val message = resource.message.ifEmpty { "操作失败" }
                // When onError is set, onError?.invoke yields Unit, so the elvis calls showError
                // only if no onError was passed. Since ifEmpty checks only for zero length, an
                // empty message gets the fixed default text, but a message made only of spaces is
                // kept as it is.
                onError?.invoke(resource.exception, message, resource.code)
                    ?: showError(message)
            }
            is Resource.Loading -> onLoading?.invoke(resource.data)
        }
    }

    /**
     * 处理异常
     */
    protected open fun handleException(exception: Throwable) {
        // The three network types are unrelated classes, so their order here does not matter. Any
        // other exception shows its own message, or a fixed fallback when that message is null.
        val errorMessage = when (exception) {
            is UnknownHostException -> "网络连接失败"
            is SocketTimeoutException -> "网络请求超时"
            is ConnectException -> "无法连接到服务器"
            else -> exception.message ?: "未知错误"
        }
        showError(errorMessage)
    }

    /**
     * 清理资源
     */
    override fun onCleared() {
        super.onCleared()
        // viewModelScope is cancelled when the ViewModel is cleared, which also stops coroutines
        // started through launch or launchWithLoading.
        LogManager.d("[%s] ViewModel已清理", this::class.simpleName)
    }
}
