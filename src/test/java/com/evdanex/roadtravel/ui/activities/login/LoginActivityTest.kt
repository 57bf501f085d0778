/*
 * Drives LoginActivity's Compose screen under Robolectric against the shared TestBackend server,
 * covering SMS-code login, password login, registration in a sheet, and WeChat login. Each test
 * types into text fields picked by position and presses buttons by their visible text. It then
 * reads back two things: what the server recorded (requests, query values, issued codes) and what
 * the app kept in TokenManager and DataStoreRepository. Every login or register tap is followed by
 * a "同意并…" tap before anything is sent. assertLoggedIn is the shared end check.
 */
package com.evdanex.roadtravel.ui.activities.login

import android.app.Activity
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.evdanex.roadtravel.TestBackend
import com.evdanex.roadtravel.awaitCondition
import com.evdanex.roadtravel.basiclibrary.auth.TokenManager
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository
import com.evdanex.roadtravel.wxapi.WXEntryActivity
import com.evdanex.roadtravel.common.events.AppEvent
import com.evdanex.roadtravel.common.events.AppEventBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    /**
     * The bare read of TestBackend.server is there for its side effect, so the backend exists
     * before the rule launches LoginActivity.
     */
    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            TestBackend.server
        }
    }

    /**
     * Launches LoginActivity before each test; rule.activity is the instance whose finishing state
     * and result code assertLoggedIn reads.
     */
    @get:Rule
    val rule = createAndroidComposeRule<LoginActivity>()

    /**
     * Getters, so each use reads the current object rather than one captured when the test
     * instance was built.
     */
    private val server get() = TestBackend.server
    private val repository get() = DataStoreRepository.getInstance()

    /** The [index]th text field, counted in the window that shows [within] when given. */
    private fun field(index: Int, within: String? = null) =
        rule.onAllNodes(if (within == null) hasSetTextAction() else hasSetTextAction() and hasAnyAncestor(hasAnyDescendant(hasText(within))))[index]

    /**
     * click acts on the node where it is, while tap scrolls to it first, for buttons that may sit
     * below the visible area.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    private fun tap(text: String) = rule.tap(text)

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Fills the phone tab, has the stand-in send a login code and returns it. */
    private fun requestLoginCode(phone: String): String {
        click("验证码登录")
        field(0).performTextInput(phone)
        click("获取验证码")
        // The code is issued asynchronously, so phoneCodeFor stays null until the server has
        // recorded a type-2 code for this phone.
        rule.awaitCondition { server.phoneCodeFor(phone, 2) != null }
        return server.phoneCodeFor(phone, 2)!!
    }

    /** The login ended: result code, and the token the app now sends is one the stand-in issued. */
    private fun assertLoggedIn(resultCode: Int = Activity.RESULT_OK) {
        // The result code is only read after the activity is finishing, since the login completes
        // asynchronously.
        rule.awaitCondition { rule.activity.isFinishing }
        assertEquals(resultCode, shadowOf(rule.activity).resultCode)
        assertTrue(TokenManager.getAccessToken().startsWith("tk-"))
        assertTrue(runBlocking { repository.isLoggedIn() })
    }

    @Test
    fun phoneCodeLoginAfterAgreeing() {
        val phone = "13800000001"
        val code = requestLoginCode(phone)
        field(1).performTextInput(code)
        // Login requests are counted before the tap, so the next assertion proves the first tap on
        // 登录 sent nothing.
        val logins = server.requests().count { it.path.endsWith("front/login") }
        click("登录")
        // 未勾选协议：先弹协议确认，确认后才登录
        assertEquals(logins, server.requests().count { it.path.endsWith("front/login") })
        click("同意并登录")
        assertLoggedIn()
        val login = server.lastRequest("front/login")!!
        assertEquals("3", login.query["method"])
        assertEquals(code, login.query["phone_code"])
        assertEquals(phone, runBlocking { repository.getUserPhoneNum() })
    }

    @Test
    fun phoneFormRefusesEmptyPhoneAndServerRefusesWrongCode() {
        click("验证码登录")
        // With no phone entered, 登录 is refused locally by a toast and the agreement dialog never
        // opens.
        click("登录")
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast())
        assertFalse(shown("同意并登录"))

        val phone = "13800000002"
        val code = requestLoginCode(phone)
        // Picks a code that always differs from the issued one: an issued 000000 gives 111111, and
        // any other code gives 000000.
        field(1).performTextInput(if (code == "000000") "111111" else "000000")
        click("登录")
        click("同意并登录")
        rule.awaitCondition { ShadowToast.getTextOfLatestToast() == "验证码错误或已失效" }
        // After the server's refusal, the activity stays open.
        assertFalse(rule.activity.isFinishing)
    }

    @Test
    fun passwordLogin() {
        val phone = "13800000004"
        // The account is registered through the API first, with a type-1 code, and register must
        // answer code 0; offMain keeps these calls off the main thread.
        rule.offMain { appApi.sendPhoneCode(phone, 1) }
        assertEquals(0, rule.offMain { appApi.register("walker01", phone, server.phoneCodeFor(phone, 1)!!, "secret1") }.code)

        click("密码登录")
        // Cleared first, so any text already in the field is not joined to the typed username.
        field(0).performTextClearance()
        field(0).performTextInput("walker01")
        field(1).performTextInput("secret1")
        click("登录")
        click("同意并登录")
        assertLoggedIn()
        assertEquals("2", server.lastRequest("front/login")!!.query["method"])
        assertEquals("walker01", runBlocking { repository.getPasswordLoginUsername() })
        // Password login stores the username but leaves the stored password empty.
        assertEquals("", runBlocking { repository.getUserPassword() })
    }

    @Test
    fun registerInTheSheet() {
        click("密码登录")
        tap("立即注册")
        rule.awaitShown("注册用户")
        val phone = "13800000003"
        // Fields are counted only inside the window showing "注册用户", so the login form's own fields
        // underneath are skipped.
        field(0, "注册用户").performTextInput("traveler7")
        field(1, "注册用户").performTextInput(phone)
        tap("获取验证码")
        rule.awaitCondition { server.phoneCodeFor(phone, 1) != null }
        field(2, "注册用户").performTextInput(server.phoneCodeFor(phone, 1)!!)
        field(3, "注册用户").performTextInput("secret7")
        field(4, "注册用户").performTextInput("secret7")
        tap("注册")
        click("同意并注册")
        assertLoggedIn()
        assertEquals("traveler7", server.lastRequest("front/register")!!.query["username"])
    }

    @Test
    fun weChatLoginThroughTheSdkNeedsPhone() {
        val events = mutableListOf<AppEvent>()
        // Collects on an Unconfined scope so each event is recorded as it is emitted; the job is
        // cancelled before the check.
        val collecting = CoroutineScope(Dispatchers.Unconfined).launch { AppEventBus.events.collect { events += it } }
        tap("微信登录")
        click("同意并登录")
        // 微信（替身）以显式 Intent 回调 wxapi.WXEntryActivity
        val app = shadowOf(rule.activity.application)
        rule.awaitCondition { app.peekNextStartedActivity()?.component?.className == WXEntryActivity::class.java.name }
        // Builds WXEntryActivity from the exact intent the app started, so its callback runs with
        // the data the app sent.
        Robolectric.buildActivity(WXEntryActivity::class.java, app.nextStartedActivity).setup()
        // A WeChat account with no phone finishes with RESULT_NEED_BIND_PHONE instead of
        // RESULT_OK, but still holds a token.
        assertLoggedIn(LoginActivity.RESULT_NEED_BIND_PHONE)
        val login = server.lastRequest("front/login")!!
        assertEquals("1", login.query["method"])
        assertTrue(login.query["code"]!!.startsWith("wxcode-o"))
        assertTrue(runBlocking { repository.getWeChatOpenId() }.startsWith("o"))
        // 随后请求调用方弹出绑定手机
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        collecting.cancel()
        assertTrue(events.any { it is AppEvent.ShowBindPhoneDialog })
    }
}
