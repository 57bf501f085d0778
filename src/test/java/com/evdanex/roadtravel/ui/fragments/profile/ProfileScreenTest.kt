/*
 * Checks MainActivity's 我的 tab under Robolectric against the shared TestBackend: the user shown
 * after login, copying the ID, a login made while the activity is only started, a failing user
 * centre request, the menu's activity launches, logout and unregister. Most tests go through a
 * helper that agrees to the privacy dialog, logs in with a phone number and opens the tab, keeping
 * the returned token. The checks read the screen, the backend's recorded requests, the clipboard,
 * and, after logout or unregister, the stored login state and TokenManager.
 */
package com.evdanex.roadtravel.ui.fragments.profile

import com.evdanex.roadtravel.agreeToPrivacy
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.evdanex.roadtravel.TestBackend
import com.evdanex.roadtravel.awaitCondition
import com.evdanex.roadtravel.basiclibrary.auth.TokenManager
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository
import com.evdanex.roadtravel.ui.activities.about.AboutUsActivity
import com.evdanex.roadtravel.ui.activities.favorite.FavoritePlansActivity
import com.evdanex.roadtravel.ui.activities.main.MainActivity
import com.evdanex.roadtravel.ui.awaitText
import com.evdanex.roadtravel.ui.fragments.home.logOut
import com.evdanex.roadtravel.ui.logInWithPhone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            TestBackend.server
        }
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so getInstance is called at each use rather than once when the test object is
     * built.
     */
    private val store get() = DataStoreRepository.getInstance()

    /** Agrees to the privacy dialog (first start), logs in with [phone] and opens the 我的 tab. */
    private fun openProfileLoggedIn(phone: String): String {
        rule.agreeToPrivacy()
        val token = rule.logInWithPhone(phone)
        rule.onNodeWithText("我的").performClick()
        return token
    }

    /**
     * Takes the second dash-separated part of the token as the user id: a token "a-42-b" gives
     * "42", and one without a dash throws.
     */
    private fun userIdOf(token: String) = token.split("-")[1]

    @Test
    fun showsTheStoredUserAndTheCentresMembershipAndPointsAndCopiesTheId() {
        val token = openProfileLoggedIn("13700000001")
        val id = userIdOf(token)
        rule.awaitText("ID: $id")
        rule.onNodeWithText("用户0001").assertExists()
        rule.onNodeWithText("体验版").assertExists()
        rule.onNodeWithText("30").assertExists()
        // The profile's user centre request asked the backend to skip caches.
        assertEquals("FORCE_REFRESH", TestBackend.server.lastRequest("user/center")!!.header("X-Cache-Strategy"))

        rule.onNodeWithText("ID: $id").performClick()
        rule.awaitCondition { ShadowToast.getTextOfLatestToast() == "用户ID已复制到剪切板" }
        // The copied ID is read back from the system clipboard's primary clip.
        val clipboard = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)!!
        assertEquals(id, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun comingBackAfterLoggingInRestoresTheUser() {
        // Starts logged out, so the tab first shows 点击登录.
        rule.logOut()
        rule.agreeToPrivacy()
        rule.onNodeWithText("我的").performClick()
        rule.awaitText("点击登录")
        // The login happens while the activity is started but not resumed; the checks after it
        // returns to RESUMED show the screen then picks up the new user.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        val token = rule.logInWithPhone("13700000006")
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.awaitText("ID: ${userIdOf(token)}")
        rule.onNodeWithText("用户0006").assertExists()
    }

    @Test
    fun aFailedUserCentreKeepsTheStoredUserShown() {
        // Armed before logging in, so the profile's user centre request is the one that gets the
        // 403.
        TestBackend.server.failNext("user/center", 403)
        openProfileLoggedIn("13700000002")
        // Waits until the failed request was made, so the checks below see the screen after the
        // failure.
        rule.awaitCondition { TestBackend.server.lastRequest("user/center") != null }
        rule.awaitText("用户0002")
        rule.onNodeWithText("退出登录").assertExists()
        rule.onNodeWithText("点击登录").assertDoesNotExist()
        rule.onNodeWithText("ID:", substring = true).assertDoesNotExist() // 服务端信息没有到达
    }

    @Test
    fun menuOpensFavouritesAndAbout() {
        openProfileLoggedIn("13700000003")
        rule.onNodeWithText("行程收藏").performScrollTo().performClick()
        // waitForIdle lets the click's activity launch happen; nextStartedActivity then takes that
        // intent off Robolectric's list, so the next check sees only the About launch.
        rule.waitForIdle()
        assertEquals(FavoritePlansActivity::class.java.name, shadowOf(rule.activity).nextStartedActivity.component!!.className)
        rule.onNodeWithText("关于我们").performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(AboutUsActivity::class.java.name, shadowOf(rule.activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun logoutEndsLoggedOut() {
        val token = openProfileLoggedIn("13700000004")
        // Waiting for the ID means the user centre data has arrived before logging out.
        rule.awaitText("ID: ${userIdOf(token)}")
        rule.onNodeWithText("退出登录").performScrollTo().performClick()
        rule.onNodeWithText("确定退出").performClick()
        rule.awaitText("点击登录")
        // The logout request carried the old token in its token header.
        assertEquals(token, TestBackend.server.lastRequest("user/logout")!!.header("token"))
        assertFalse(runBlocking { store.isLoggedIn() })
        // Logout leaves the access token as an empty string.
        assertEquals("", TokenManager.getAccessToken())
    }

    @Test
    fun unregisterEndsLoggedOutAndTheAccountIsGone() {
        val token = openProfileLoggedIn("13700000005")
        rule.awaitText("ID: ${userIdOf(token)}")
        rule.onNodeWithText("注销").performScrollTo().performClick()
        rule.onNodeWithText("确认注销").performClick()
        rule.awaitText("点击登录")
        // The backend received an unregister request.
        assertNotNull(TestBackend.server.lastRequest("user/unregister"))
        assertFalse(runBlocking { store.isLoggedIn() })
        assertEquals("", TokenManager.getAccessToken())
        // 再用这个手机号登录是一个新账户
        assertNotEquals(userIdOf(token), userIdOf(rule.logInWithPhone("13700000005")))
    }
}
