package com.evdanex.roadtravel

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.async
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

/** Agrees to the first start's privacy dialog once it shows (it waits for the stored answer); nothing when already agreed. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.agreeToPrivacy() {
    if (kotlinx.coroutines.runBlocking { com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository.getInstance().isPrivacyPolicyAgreed() }) return
    awaitCondition { onAllNodesWithText("同意并继续").fetchSemanticsNodes().isNotEmpty() }
    onAllNodesWithText("同意并继续")[0].performClick()
}

/**
 * Runs [block] on a background thread while the main looper keeps running. For DataStore writes
 * while the app is up: DataStore runs each change in its writer's context, so a write the app
 * started on the main thread holds the store until the main thread runs it.
 */
fun <T> offMain(block: suspend () -> T): T {
    val job = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).async { block() }
    com.evdanex.roadtravel.basiclibrary.awaitMain { job.isCompleted }
    return kotlinx.coroutines.runBlocking { job.await() }
}
