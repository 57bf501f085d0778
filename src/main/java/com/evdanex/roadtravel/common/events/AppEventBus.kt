/*
 * App-wide event channel: producers emit through tryEmit or sendEvent, and subscribers collect
 * from events.
 */
package com.evdanex.roadtravel.common.events

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object AppEventBus {
    /**
     * There is no replay, so late collectors miss earlier events, and tryEmit returns false once
     * the single buffer slot is full.
     */
    private val _events = MutableSharedFlow<AppEvent>(extraBufferCapacity = 1)
    val events: SharedFlow<AppEvent> = _events.asSharedFlow()
    
    fun tryEmit(event: AppEvent): Boolean {
        return _events.tryEmit(event)
    }
    
    fun sendEvent(event: AppEvent): Boolean {
        return tryEmit(event)
    }
}
