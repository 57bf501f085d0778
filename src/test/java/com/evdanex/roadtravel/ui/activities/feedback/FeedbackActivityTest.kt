/*
 * Checks the feedback page: it is started by the class NavigationConstants names, the test types
 * into its single text field, and then checks what TestBackend receives. A good submission is
 * posted with its text trimmed, is recorded by the server, shows a thank-you toast and finishes
 * the page. Blank text keeps the submit button disabled, and text is capped at 500 characters. A
 * reply with HTTP 200 but a nonzero business code shows the server's message and leaves the page
 * open.
 */
package com.evdanex.roadtravel.ui.activities.feedback

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.evdanex.roadtravel.TestBackend
import com.evdanex.roadtravel.awaitCondition
import com.evdanex.roadtravel.basiclibrary.navigation.core.NavigationConstants
import com.evdanex.roadtravel.ui.awaitText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FeedbackActivityTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            TestBackend.server
        }
    }

    @get:Rule
    val rule = createEmptyComposeRule()

    /** Starts the page by the class NavigationConstants names, as the app does. */
    private fun launchFeedback(): ActivityScenario<FeedbackActivity> =
        ActivityScenario.launch(NavigationConstants.ActivityClasses.FEEDBACK)

    /**
     * onActivity runs the block on the main thread before returning, so the captured var holds the
     * answer by the time it is returned.
     */
    private fun ActivityScenario<FeedbackActivity>.isFinishing(): Boolean {
        var finishing = false
        onActivity { finishing = it.isFinishing }
        return finishing
    }

    @Test
    fun submittedFeedbackIsPostedThenThePageThanksAndCloses() {
        val scenario = launchFeedback()
        rule.awaitText("意见反馈")
        // The spaces around the text are there to show that the page trims before posting.
        rule.onNode(hasSetTextAction()).performTextInput("  地图上的路线希望能显示距离  ")
        rule.onNodeWithText("提交反馈").performClick()
        rule.awaitCondition { ShadowToast.getTextOfLatestToast() == "反馈提交成功，感谢您的建议！" }
        assertEquals("地图上的路线希望能显示距离", TestBackend.server.lastRequest("front/feedback")!!.query["content"])
        assertTrue(TestBackend.server.feedbackTexts().contains("地图上的路线希望能显示距离"))
        assertTrue(scenario.isFinishing())
    }

    @Test
    fun emptyTextIsRefusedAndTextIsCappedAt500() {
        // Counted before launch so the final check proves this test posted nothing.
        val posted = TestBackend.server.requests().count { it.path.endsWith("front/feedback") }
        launchFeedback()
        // The counter reads 0/500 before any input.
        rule.awaitText("0/500")
        rule.onNodeWithText("提交反馈").assertIsNotEnabled()
        // Text made only of spaces still leaves submit disabled.
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        rule.onNodeWithText("提交反馈").assertIsNotEnabled()

        rule.onNode(hasSetTextAction()).performTextReplacement("路".repeat(501))
        // The 501-character replacement is refused as a whole, so the three spaces typed earlier
        // stay and the counter reads 3/500.
        rule.onNodeWithText("3/500").assertExists()
        rule.onNode(hasSetTextAction()).performTextReplacement("路".repeat(500))
        // Exactly 500 characters are accepted.
        rule.onNodeWithText("500/500").assertExists()
        assertEquals(posted, TestBackend.server.requests().count { it.path.endsWith("front/feedback") })
    }

    @Test
    fun aRefusedSubmissionIsReportedAndThePageStays() {
        val scenario = launchFeedback()
        rule.awaitText("意见反馈")
        // HTTP 200 whose business code is not 0
        TestBackend.server.failNext("front/feedback", 200)
        rule.onNode(hasSetTextAction()).performTextInput("希望增加离线地图")
        rule.onNodeWithText("提交反馈").performClick()
        // The toast shows the message the server sent with its nonzero code.
        rule.awaitCondition { ShadowToast.getTextOfLatestToast() == "stand-in failure" }
        assertFalse(scenario.isFinishing())
        // The refused text was not recorded, and the submit button is still there.
        assertFalse(TestBackend.server.feedbackTexts().contains("希望增加离线地图"))
        rule.onNodeWithText("提交反馈").assertExists()
    }
}
