/*
 * Acts as a flow collector that passes UI events on to MainActivity and drops them when the
 * context is any other kind.
 */
package com.evdanex.roadtravel.ui.fragments.profile

import android.content.Context

import com.evdanex.roadtravel.basiclibrary.mvvm.state.Event
import com.evdanex.roadtravel.basiclibrary.mvvm.state.UiEvent
import com.evdanex.roadtravel.ui.activities.main.MainActivity

import kotlinx.coroutines.flow.FlowCollector

/**
 * UI事件收集器
 */
class ProfileScreenUiEventCollector(
    private val context: Context
) : FlowCollector<Event<UiEvent>> {
    override suspend fun emit(value: Event<UiEvent>) {
        // The event is passed on only when getContentIfNotHandled returns non-null content.
        value.getContentIfNotHandled()?.let { event ->
            (context as? MainActivity)?.let { mainContext ->
                mainContext.handleUiEvent(event)
            }
        }
    }
}
