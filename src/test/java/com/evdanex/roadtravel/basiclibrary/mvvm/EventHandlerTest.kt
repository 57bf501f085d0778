/*
 * Checks that EventHandler delivers every event, in send order, to a collector that delays on each
 * one. This holds whether the events are sent as a batch through sendEvents or singly through
 * sendEvent.
 */
package com.evdanex.roadtravel.basiclibrary.mvvm

import com.evdanex.roadtravel.basiclibrary.mvvm.state.EventHandler
import com.evdanex.roadtravel.basiclibrary.mvvm.state.EventUtils.sendEvents
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test

/** The one-shot events BaseViewModel hands its screens (toasts, navigation). */
class EventHandlerTest {

    @Test
    fun eventsSentWhileTheScreenIsStillHandlingOneAllArriveInOrder() = runBlocking {
        val handler = EventHandler<Int>()
        val received = mutableListOf<Int>()
        // UNDISPATCHED starts collecting immediately, so a collector already exists before the
        // first event is sent.
        val screen = launch(start = CoroutineStart.UNDISPATCHED) {
            handler.events.collect { delay(20); received += it.peekContent() }
        }
        handler.sendEvents(listOf(1, 2, 3))
        handler.sendEvent(4)
        // This bounds the wait: a lost event shows up as a timeout instead of a hang.
        withTimeout(2000) { while (received.size < 4) delay(10) }
        screen.cancel()
        assertEquals(listOf(1, 2, 3, 4), received)
    }
}
