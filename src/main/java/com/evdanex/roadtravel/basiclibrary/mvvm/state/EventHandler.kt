package com.evdanex.roadtravel.basiclibrary.mvvm.state

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 事件处理器
 * 用于发送一次性事件给UI
 */
class EventHandler<T> {
    /**
     * Events sent with no collector are lost. While a collector is busy, further events wait in the
     * buffer in order, so sendEvent drops none and emitEvent does not suspend.
     */
    private val _events = MutableSharedFlow<Event<T>>(replay = 0, extraBufferCapacity = Channel.UNLIMITED)
    val events: SharedFlow<Event<T>> = _events.asSharedFlow()

    /**
     * 发送事件
     */
    fun sendEvent(event: T) {
        _events.tryEmit(Event(event))
    }

    /**
     * 发送事件（suspend版本）
     */
    suspend fun emitEvent(event: T) {
        _events.emit(Event(event))
    }
}
