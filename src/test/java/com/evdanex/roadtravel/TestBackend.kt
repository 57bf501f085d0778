package com.evdanex.roadtravel

import stubserver.StubServer

/**
 * The stand-in server for the whole test JVM, started once; the app is pointed at it through the
 * `roadtravel.base.url` setting before the application starts.
 */
object TestBackend {
    val server: StubServer by lazy {
        StubServer().apply {
            start()
            System.setProperty("roadtravel.base.url", baseUrl)
        }
    }
}

/** Waits in real time (background work and the main looper both advance) until [condition] holds. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.awaitCondition(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met within $timeoutMs ms" }
        Thread.sleep(50)
        waitForIdle()
    }
}
