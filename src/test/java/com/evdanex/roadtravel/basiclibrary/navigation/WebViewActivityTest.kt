/*
 * Launches WebViewActivity for a result with url and title extras and finds its single WebView in
 * the decor view. Robolectric's ShadowWebView records loads, reloads and goBack calls. It also
 * lets the test invoke the chrome and view clients directly to simulate progress, a title, and the
 * page finishing. The tests check the progress bar and title, the JavaScript bridge's readiness
 * and navigation actions, and back handling first inside the page and then out of the activity.
 */
package com.evdanex.roadtravel.basiclibrary.navigation

import android.app.Activity
import android.webkit.WebView
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import android.content.Intent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evdanex.roadtravel.TestBackend
import com.evdanex.roadtravel.awaitCondition
import com.evdanex.roadtravel.basiclibrary.navigation.webview.JavaScriptBridge
import com.evdanex.roadtravel.ui.awaitText
import com.evdanex.roadtravel.ui.viewsOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {

    companion object {
        private const val URL = "https://docs.example/static/privacy-policy.html"

        @JvmStatic
        @BeforeClass
        fun startBackend() {
            TestBackend.server
        }
    }

    @get:Rule
    val rule = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<WebViewActivity>

    private fun open(): WebView {
        // Launched for a result so that scenario.result can be read after the activity finishes.
        scenario = ActivityScenario.launchActivityForResult(
            Intent(ApplicationProvider.getApplicationContext(), WebViewActivity::class.java).putExtra("url", URL).putExtra("title", "隐私政策")
        )
        // The Compose content must show the title before the WebView is looked up.
        rule.awaitText("隐私政策")
        return webView()
    }

    private fun webView(): WebView {
        var view: WebView? = null
        // single fails unless exactly one WebView is in the hierarchy.
        scenario.onActivity { view = viewsOf<WebView>(it.window.decorView).single() }
        return view!!
    }

    /**
     * Reads a value on the activity's thread. The cast is needed because T may itself be nullable.
     */
    private fun <T> onActivity(read: (WebViewActivity) -> T): T {
        var value: T? = null
        scenario.onActivity { value = read(it) }
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    private val progressBars = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)

    /**
     * Matches a bar whose info equals (fraction, 0..1) exactly. For example, progress 40 is
     * expected to show as 0.4f.
     */
    private fun progressShown(fraction: Float) = rule.onAllNodes(
        SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo(fraction, 0f..1f))
    ).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun loadsTheUrlShowsProgressAndFollowsThePageTitle() {
        val web = open()
        assertEquals(URL, shadowOf(web).lastLoadedUrl)

        shadowOf(web).webChromeClient.onProgressChanged(web, 40)
        rule.awaitCondition { progressShown(0.4f) }
        shadowOf(web).webChromeClient.onProgressChanged(web, 100)
        // At 100 the bar is expected to disappear entirely, not to show 1.0.
        rule.awaitCondition { rule.onAllNodes(progressBars).fetchSemanticsNodes().isEmpty() }

        // A title received from the page replaces the title passed in the intent.
        shadowOf(web).webChromeClient.onReceivedTitle(web, "RoadTravel 隐私政策")
        rule.awaitText("RoadTravel 隐私政策")
    }

    @Test
    fun theBridgeIsReadyAfterLoadingAndCarriesOutThePagesNavigation() {
        val web = open()
        val bridge = shadowOf(web).getJavascriptInterface("RoadTravelBridge") as JavaScriptBridge
        shadowOf(web).webViewClient.onPageFinished(web, URL)
        // After the page finishes, the activity evaluates a script announcing bridgeReady.
        rule.awaitCondition { shadowOf(web).lastEvaluatedJavascript?.contains("bridgeReady") == true }

        // openUrl returns a JSON success string and loads the new address in the same WebView.
        assertEquals("{\"success\": true}", bridge.navigate("openUrl", """{"url":"https://docs.example/static/service.html","title":"用户协议"}"""))
        rule.awaitCondition { shadowOf(web).lastLoadedUrl == "https://docs.example/static/service.html" }
        bridge.navigate("refresh")
        rule.awaitCondition { shadowOf(web).reloadInvocations == 1 }
        bridge.navigate("close")
        rule.awaitCondition { onActivity { it.isFinishing } }
    }

    @Test
    fun backGoesBackInThePageFirstThenClosesWithItsResult() {
        val web = open()
        // While the page can go back, the toolbar back icon goes back in history instead of
        // closing.
        shadowOf(web).setCanGoBack(true)
        rule.onAllNodesWithContentDescription("Left Icon")[0].performClick()
        rule.waitForIdle()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(onActivity { it.isFinishing })

        shadowOf(web).setCanGoBack(false)
        // With no page history left, system back finishes the activity with result code 2004, and
        // goBack is not called a second time.
        onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        assertTrue(onActivity { it.isFinishing })
        assertEquals(2004, scenario.result.resultCode)
        assertEquals(1, shadowOf(web).goBackInvocations)
    }
}
