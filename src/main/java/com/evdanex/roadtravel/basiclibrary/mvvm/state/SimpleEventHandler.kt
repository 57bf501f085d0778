/*
 * Broadcasts one-off events to whoever is collecting at the time of sending. The backing flow has
 * no replay, so a collector that subscribes later does not see earlier events. Its buffer has no
 * fixed bound.
 */
package com.evdanex.roadtravel.basiclibrary.mvvm.state

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 简单事件处理器，事件不包装在Event中
 */
class SimpleEventHandler<T> {
    /**
     * With an unlimited extra buffer, tryEmit never suspends or fails, even while a collector is
     * slow.
     */
    private val _events = MutableSharedFlow<T>(replay = 0, extraBufferCapacity = Channel.UNLIMITED)
    val events: SharedFlow<T> = _events.asSharedFlow()

    fun sendEvent(event: T) {
        // With no active collector the event is dropped, because nothing is replayed.
        _events.tryEmit(event)
    }
}
