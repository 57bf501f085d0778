/*
 * Shared helpers for the screen tests: a phone login through LoginViewModel that returns the new
 * stored token, an activity launcher, a wait for on-screen text, and a recursive walk over a view
 * tree. logInWithPhone depends on TestBackend.server handing back the code it issued, so it needs
 * the backend to be running.
 */
package com.evdanex.roadtravel.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evdanex.roadtravel.TestBackend
import com.evdanex.roadtravel.awaitCondition
import com.evdanex.roadtravel.basiclibrary.awaitMain
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository
import com.evdanex.roadtravel.basiclibrary.mvvm.state.UiState
import com.evdanex.roadtravel.basiclibrary.network.NetworkManager
import com.evdanex.roadtravel.ui.activities.login.LoginViewModel
import kotlinx.coroutines.runBlocking

/** Logs in through the app's own phone + SMS code login (LoginViewModel) against the stand-in; returns the stored token. */
internal fun ComposeTestRule.logInWithPhone(phone: String): String {
    val app = ApplicationProvider.getApplicationContext<Context>()
    val store = DataStoreRepository.getInstance()
    // The old token is kept so the check below can tell that a new one was stored and that an
    // older session was not just kept.
    val before = runBlocking { store.getWeChatAccessToken() }
    val vm = LoginViewModel().apply { apiService = NetworkManager.getApiService(app) }
    // The second argument is passed the same way to sendPhoneCode and to phoneCodeFor; the two
    // calls must agree or no code is found.
    vm.sendPhoneCode(phone, 2)
    awaitMain { TestBackend.server.phoneCodeFor(phone, 2) != null }
    vm.loginWithPhoneCode(phone, TestBackend.server.phoneCodeFor(phone, 2)!!)
    // 登录成功状态在令牌存入 DataStore 与 TokenManager 之后才设置
    awaitMain { vm.uiState.value.loginState is UiState.Success }
    // check throws IllegalStateException unless the user is logged in and the stored token is
    // non-empty and differs from the one before.
    check(runBlocking { store.isLoggedIn() && store.getWeChatAccessToken().let { it.isNotEmpty() && it != before } })
    return runBlocking { store.getWeChatAccessToken() }
}

/**
 * The extras lambda runs on the intent before launch, so callers can add extras or flags; by
 * default the intent is plain.
 */
internal inline fun <reified A : Activity> launchActivity(extras: Intent.() -> Unit = {}): ActivityScenario<A> =
    ActivityScenario.launch(Intent(ApplicationProvider.getApplicationContext(), A::class.java).apply(extras))

/** Waits until [text] is on screen. */
internal fun ComposeTestRule.awaitText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
    awaitCondition(timeoutMs) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

/** The views of type [T] under [root]. */
internal inline fun <reified T : View> viewsOf(root: View): List<T> = allViews(root).filterIsInstance<T>()

/**
 * Pre-order and recursive: the root comes first, then each child's subtree in child index order. A
 * view that is not a ViewGroup yields a list holding only itself.
 */
internal fun allViews(root: View): List<View> =
    listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { allViews(root.getChildAt(it)) } else emptyList()
