package com.evdanex.roadtravel.ui.activities.aichat

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evdanex.roadtravel.TestBackend
import com.evdanex.roadtravel.basiclibrary.auth.TokenManager
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository
import com.evdanex.roadtravel.basiclibrary.network.NetworkManager
import com.evdanex.roadtravel.ui.activities.login.LoginViewModel
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper

/** Waits in real time, idling the main looper, until [condition] holds. */
internal fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met within $timeoutMs ms" }
        Thread.sleep(50)
        ShadowLooper.idleMainLooper()
    }
}

/** Lets [ms] pass in real time while the main looper keeps running. */
internal fun idleFor(ms: Long) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        Thread.sleep(50)
        ShadowLooper.idleMainLooper()
    }
}

/** Logs in through the app's own phone + SMS code login against the stand-in; returns the stored token. */
internal fun loginByPhoneCode(phone: String): String {
    val app = ApplicationProvider.getApplicationContext<Context>()
    val store = DataStoreRepository.getInstance()
    val before = runBlocking { store.getWeChatAccessToken() }
    val vm = LoginViewModel().apply { apiService = NetworkManager.getApiService(app) }
    vm.sendPhoneCode(phone, 2)
    waitUntil { TestBackend.server.phoneCodeFor(phone, 2) != null }
    vm.loginWithPhoneCode(phone, TestBackend.server.phoneCodeFor(phone, 2)!!)
    waitUntil { runBlocking { store.isLoggedIn() && store.getWeChatAccessToken().let { it.isNotEmpty() && it != before } } }
    val token = runBlocking { store.getWeChatAccessToken() }
    waitUntil { TokenManager.getAccessToken() == token }
    return token
}

/** Opens AI chat the way NavigationManager does (extras conversationId / inputPrompt). */
internal fun launchChat(conversationId: String = "", prompt: String = ""): ActivityScenario<AIChatActivity> {
    val app = ApplicationProvider.getApplicationContext<Context>()
    val intent = Intent(app, AIChatActivity::class.java).apply {
        if (conversationId.isNotEmpty()) putExtra("conversationId", conversationId)
        if (prompt.isNotEmpty()) putExtra("inputPrompt", prompt)
    }
    return ActivityScenario.launch(intent)
}
