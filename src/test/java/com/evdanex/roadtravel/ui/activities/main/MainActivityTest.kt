package com.evdanex.roadtravel.ui.activities.main

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.evdanex.roadtravel.TestBackend
import com.evdanex.roadtravel.awaitCondition
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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

    @Test
    fun agreeingToPrivacyStoresConsentAndLoadsInit() {
        rule.onNodeWithText("同意并继续").performClick()
        rule.awaitCondition { TestBackend.server.lastRequest("front/init") != null }
        assertTrue(runBlocking { DataStoreRepository.getInstance().isPrivacyPolicyAgreed() })
        rule.onNodeWithText("首页").assertExists()
    }
}
