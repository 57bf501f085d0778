/*
 * Checks the privacy dialog MainActivity shows on first launch. Its two links, matched by their
 * LinkAnnotation.Clickable tags privacy_policy and user_agreement, each start WebViewActivity;
 * each intent is taken from the shadow's started queue in order. Tapping 不同意 finishes the
 * activity. Afterwards no consent is stored and front/init was never requested.
 */
package com.evdanex.roadtravel.ui.activities.main

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performFirstLinkClick
import androidx.compose.ui.text.LinkAnnotation
import com.evdanex.roadtravel.TestBackend
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository
import com.evdanex.roadtravel.basiclibrary.navigation.WebViewActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The first launch's privacy dialog: its links, and disagreeing (each test sees a fresh store). */
@RunWith(RobolectricTestRunner::class)
class PrivacyConsentTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            TestBackend.server
        }
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun linksOpenThePagesAndDisagreeingClosesTheApp() {
        val dialogText = rule.onNodeWithText("请您务必谨慎阅读", substring = true)
        dialogText.performFirstLinkClick { (it.item as LinkAnnotation.Clickable).tag == "privacy_policy" }
        val privacy = shadowOf(rule.activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, privacy.component?.className)
        dialogText.performFirstLinkClick { (it.item as LinkAnnotation.Clickable).tag == "user_agreement" }
        assertEquals(WebViewActivity::class.java.name, shadowOf(rule.activity).nextStartedActivity.component?.className)

        rule.onNodeWithText("不同意").performClick()
        // Lets the refusal's effects settle before the finishing state and store are read.
        rule.waitForIdle()
        assertTrue(rule.activity.isFinishing)
        assertFalse(runBlocking { DataStoreRepository.getInstance().isPrivacyPolicyAgreed() })
        assertNull(TestBackend.server.lastRequest("front/init"))
    }
}
