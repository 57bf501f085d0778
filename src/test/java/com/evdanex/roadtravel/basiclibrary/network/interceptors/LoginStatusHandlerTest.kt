/*
 * Checks, through the running app, how the client reacts when the server ends a session. A 900000
 * business code clears the tokens and the login state and opens LoginActivity with the code. An
 * HTTP 401 clears the access token. Sign-in goes through signInByPhone and later calls through
 * appApi, so the local session is set up the way the app sets it up.
 */
package com.evdanex.roadtravel.basiclibrary.network.interceptors

import com.evdanex.roadtravel.agreeToPrivacy
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.evdanex.roadtravel.TestBackend
import com.evdanex.roadtravel.awaitCondition
import com.evdanex.roadtravel.basiclibrary.auth.TokenManager
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository
import com.evdanex.roadtravel.ui.activities.login.LoginActivity
import com.evdanex.roadtravel.ui.activities.login.appApi
import com.evdanex.roadtravel.ui.activities.login.offMain
import com.evdanex.roadtravel.ui.activities.login.signInByPhone
import com.evdanex.roadtravel.ui.activities.main.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginStatusHandlerTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            TestBackend.server
        }
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val repository get() = DataStoreRepository.getInstance()

    @Test
    fun code900000ClearsTheSessionAndOpensLogin() {
        rule.agreeToPrivacy()
        rule.signInByPhone("13700000001")
        // 服务端会话已失效（令牌作废），本地仍是登录态
        rule.offMain { appApi.logout() }
        // Locally the user is still logged in, so what follows comes from the server's answer
        // alone.
        assertTrue(runBlocking { repository.isLoggedIn() })

        // Opening this tab sends a request with the revoked token.
        rule.onNodeWithText("我的").performClick()
        val app = shadowOf(rule.activity.application)
        var login: android.content.Intent? = null
        rule.awaitCondition {
            // Each poll drains the started activities, so a match is kept in login once found
            // rather than lost on the next poll.
            login = generateSequence { app.nextStartedActivity }.firstOrNull { it.component?.className == LoginActivity::class.java.name } ?: login
            login != null
        }
        // The intent carries the business code as its "code" extra.
        assertEquals(900000, login!!.getIntExtra("code", 0))
        assertEquals("", TokenManager.getAccessToken())
        assertFalse(runBlocking { repository.isLoggedIn() })
    }

    @Test
    fun http401ClearsTokens() {
        rule.signInByPhone("13700000002")
        assertTrue(TokenManager.getAccessToken().isNotEmpty())
        TestBackend.server.failNext("front/user/center", 401)
        // runCatching swallows the HttpException, since only its effect on the tokens is checked.
        runCatching { rule.offMain { appApi.getUserInfoForceRefresh() } }
        assertEquals("", TokenManager.getAccessToken())
    }
}
