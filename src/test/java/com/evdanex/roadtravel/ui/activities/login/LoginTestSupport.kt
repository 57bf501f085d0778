package com.evdanex.roadtravel.ui.activities.login

import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import com.evdanex.roadtravel.TestBackend
import com.evdanex.roadtravel.awaitCondition
import com.evdanex.roadtravel.basiclibrary.network.NetworkManager
import com.evdanex.roadtravel.ui.activities.login.models.LoginResponse
import kotlinx.coroutines.runBlocking
import kotlin.concurrent.thread

/** Waits until [text] is on screen; on time-out prints every window's semantics tree. */
internal fun ComposeTestRule.awaitShown(text: String) {
    try {
        awaitCondition { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: IllegalStateException) {
        println(onAllNodes(isRoot()).printToString())
        throw e
    }
}

/** Scrolls [text] into view (the login form and the sheets scroll) and taps it. */
internal fun ComposeTestRule.tap(text: String) {
    onNodeWithText(text).performScrollTo().performClick()
}

/**
 * Runs [block] on a worker thread while the main looper keeps going: DataStore runs an edit's
 * transform in its caller's context, so a write queued from the main thread would wait forever on
 * a main thread blocked in runBlocking.
 */
internal fun <T> ComposeTestRule.offMain(block: suspend () -> T): T {
    var result: Result<T>? = null
    thread { result = runCatching { runBlocking { block() } } }
    awaitCondition(20_000) { result != null }
    return result!!.getOrThrow()
}

/** The app's ApiService, as the screens get it. */
internal val appApi get() = NetworkManager.getApiService(ApplicationProvider.getApplicationContext())

/** Logs in by phone + SMS code through the stand-in and keeps token and user as LoginViewModel does. */
internal fun ComposeTestRule.signInByPhone(phone: String): LoginResponse = offMain {
    appApi.sendPhoneCode(phone, 2)
    appApi.login(3, phone = phone, phonCode = TestBackend.server.phoneCodeFor(phone, 2)!!)
        .also { LoginViewModel().saveAndLogin(it) }
}
