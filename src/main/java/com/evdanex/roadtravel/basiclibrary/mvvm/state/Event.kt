/*
 * Wraps a value so that only the first getContentIfNotHandled call returns it, and provides
 * Compose helpers that deliver events to a callback. HandleEvents and HandleSimpleEvents collect a
 * flow inside a LaunchedEffect keyed on that flow, so passing a new flow instance restarts
 * collection. HandleEvent instead consumes an Event that was already read during composition, such
 * as the value from collectAsEventState.
 */
package com.evdanex.roadtravel.basiclibrary.mvvm.state

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.Flow

/**
 * 事件包装器，用于一次性事件处理
 * 防止事件被重复处理
 */
open class Event<out T>(private val content: T) {
    private var hasBeenHandled = false

    /**
     * 获取事件内容，如果事件还未被处理
     * @return 事件内容，如果已被处理则返回null
     */
    fun getContentIfNotHandled(): T? {
        return if (hasBeenHandled) {
            null
        } else {
            // The flag is set before the content is returned, so a second call returns null even
            // if the first caller ignores the content.
            hasBeenHandled = true
            content
        }
    }

    /**
     * 获取事件内容，不检查是否已被处理
     */
    fun peekContent(): T = content

    /**
     * 检查事件是否已被处理
     */
    fun hasBeenHandled(): Boolean = hasBeenHandled

    override fun toString(): String {
        return "Event(content=$content, hasBeenHandled=$hasBeenHandled)"
    }

    // 仅按内容比较，不考虑处理状态
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Event<*>) return false
        return content == other.content
    }

    override fun hashCode(): Int {
        // Null content hashes to 0, which keeps hashCode consistent with the content-only equals.
        return content?.hashCode() ?: 0
    }
}

/**
 * 简单的事件处理Composable
 * @param eventFlow 事件流
 * @param onEvent 事件处理回调
 */
@Composable
fun <T> HandleEvents(
    eventFlow: Flow<Event<T>>,
    onEvent: (T) -> Unit
) {
    LaunchedEffect(eventFlow) {
        // An event that was already consumed elsewhere is skipped here.
        eventFlow.collect { event ->
            event.getContentIfNotHandled()?.let { content ->
                onEvent(content)
            }
        }
    }
}

/**
 * 简单事件处理Composable（不包装在Event中）
 * @param eventFlow 事件流
 * @param onEvent 事件处理回调
 */
@Composable
fun <T> HandleSimpleEvents(
    eventFlow: Flow<T>,
    onEvent: (T) -> Unit
) {
    LaunchedEffect(eventFlow) {
        // There is no handled check here, so every emitted value reaches onEvent, including
        // repeats.
        eventFlow.collect { event ->
            onEvent(event)
        }
    }
}

/**
 * 事件状态收集器
 * 用于在Compose中收集一次性事件
 */
@Composable
fun <T> Flow<Event<T>>.collectAsEventState(): Event<T>? {
    // This is null until the flow emits, and collection pauses while the lifecycle is below
    // STARTED.
    return collectAsStateWithLifecycle(initialValue = null).value
}

/**
 * 处理事件状态的Composable
 */
@Composable
fun <T> HandleEvent(
    event: Event<T>?,
    onEvent: (T) -> Unit
) {
    // The event is consumed during composition, so a recomposition with the same Event gets null
    // here and does not call onEvent again.
    val content = event?.getContentIfNotHandled()
    if (content != null) {
        LaunchedEffect(content) {
            onEvent(content)
        }
    }
}
