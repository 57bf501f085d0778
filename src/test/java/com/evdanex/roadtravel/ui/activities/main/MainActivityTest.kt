/*
 * Runs MainActivity against the test backend to check first-launch privacy consent and the bottom
 * bar. agree accepts the privacy dialog only when no consent is stored yet, then waits for the
 * front/init request that consent sets off. The second test checks three things: switching tabs,
 * that the AI planning button passes the stored conversation id to AIChatActivity, and that back
 * presses return to Home before the activity finishes.
 */
package com.evdanex.roadtravel.ui.activities.main

import com.evdanex.roadtravel.offMain
import com.evdanex.roadtravel.agreeToPrivacy
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.evdanex.roadtravel.TestBackend
import com.evdanex.roadtravel.awaitCondition
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository
import com.evdanex.roadtravel.ui.activities.aichat.AIChatActivity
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
class MainActivityTest {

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

    private fun agree() {
        // Consent already stored means the dialog is not answered again.
        if (runBlocking { repository.isPrivacyPolicyAgreed() }) return
        rule.agreeToPrivacy()
        rule.awaitCondition { TestBackend.server.lastRequest("front/init") != null }
    }

    /**
     * Dispatched on the UI thread through OnBackPressedDispatcher, so the activity's registered
     * back handling runs.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun agreeingToPrivacyStoresConsentAndLoadsInit() {
        agree()
        assertTrue(runBlocking { repository.isPrivacyPolicyAgreed() })
        // Init values land after the request, so the test waits for a non-empty service value
        // before checking it and the plan cost of 10.
        rule.awaitCondition { runBlocking { repository.getServiceWx() }.isNotEmpty() }
        assertEquals("roadtravel_service", runBlocking { repository.getServiceWx() })
        assertEquals(10, runBlocking { repository.getPlanCostAmount() })
        rule.onNodeWithText("首页").assertExists()
    }

    @Test
    fun bottomBarSwitchesTabsOpensAiChatAndHandlesBack() {
        agree()
        rule.onNodeWithText("我的").performClick()
        rule.awaitCondition { runCatching { rule.onNodeWithText("行程收藏").assertExists() }.isSuccess }
        back()
        rule.awaitCondition { runCatching { rule.onNodeWithText("试试这样问").assertExists() }.isSuccess }

        // Written off the main thread; waitForIdle lets the UI pick up the new id before the
        // button is pressed.
        offMain { repository.setConversionID("c-42") }
        rule.waitForIdle()
        rule.onNodeWithContentDescription("AI规划").performClick()
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(AIChatActivity::class.java.name, intent.component?.className)
        assertTrue(intent.extras.toString().contains("c-42"))

        // The first back from Home leaves the activity running; only the second finishes it.
        back()
        assertFalse(rule.activity.isFinishing)
        back()
        assertTrue(rule.activity.isFinishing)
    }
}
