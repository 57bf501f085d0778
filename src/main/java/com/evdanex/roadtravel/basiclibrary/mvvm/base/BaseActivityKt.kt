/*
 * Compose extensions on BaseActivity collect wrapped UI and navigation events from shared flows
 * and pass each unwrapped payload to the activity's matching handler. Each collector runs in a
 * LaunchedEffect keyed on its flow, so it restarts only when a different flow instance arrives.
 */
package com.evdanex.roadtravel.basiclibrary.mvvm.base

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.evdanex.roadtravel.basiclibrary.mvvm.state.Event
import com.evdanex.roadtravel.basiclibrary.mvvm.state.NavigationEvent
import com.evdanex.roadtravel.basiclibrary.mvvm.state.UiEvent
import kotlinx.coroutines.flow.SharedFlow

@Composable
fun BaseActivity.HandleUiEvents(
    uiEvents: SharedFlow<Event<UiEvent>>
) {
    LaunchedEffect(uiEvents) {
        uiEvents.collect { event ->
            val contentIfNotHandled = event.getContentIfNotHandled()
            // Null content is skipped, so handleUiEvent receives only payloads that
            // getContentIfNotHandled still yields.
            if (contentIfNotHandled != null) {
                handleUiEvent(contentIfNotHandled)
            }
        }
    }
}

// Compose way to handle NavigationEvent
@Composable
fun BaseActivity.HandleNavigationEvents(
    navigationEvents: SharedFlow<Event<NavigationEvent>>
) {
    LaunchedEffect(navigationEvents) {
        navigationEvents.collect { event ->
            val contentIfNotHandled = event.getContentIfNotHandled()
            // Same null check as for UI events, so a null payload never reaches
            // handleNavigationEvent.
            if (contentIfNotHandled != null) {
                handleNavigationEvent(contentIfNotHandled)
            }
        }
    }
}
