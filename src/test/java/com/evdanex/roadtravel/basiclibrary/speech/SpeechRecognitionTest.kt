/*
 * Tests the speech button and the speech dialog over SpeechRecognitionManager, with the platform
 * recognizer replaced by Robolectric's shadow so the tests can send it ready, partial, final and
 * error callbacks. Setup registers a recognition service and grants the microphone, then resets
 * the manager so state from one test does not reach the next. recognizer() reads the manager's
 * private recognizer field by reflection and waits until it exists, because the field is only
 * filled once listening starts. The tests click the UI, trigger callbacks on the shadow inside
 * runOnIdle, and then check what reached the onResult, onError and onDismiss lambdas.
 */
package com.evdanex.roadtravel.basiclibrary.speech

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.evdanex.roadtravel.awaitCondition
import com.evdanex.roadtravel.basiclibrary.ComposeHostRule
import com.evdanex.roadtravel.basiclibrary.appsOf
import com.evdanex.roadtravel.basiclibrary.setPermission
import com.evdanex.roadtravel.basiclibrary.speech.compose.SimpleSpeechDialog
import com.evdanex.roadtravel.basiclibrary.speech.compose.SpeechRecognitionButton
import com.evdanex.roadtravel.basiclibrary.speech.core.SpeechRecognitionManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * SpeechRecognitionButton and SimpleSpeechDialog over SpeechRecognitionManager, with the
 * recognition results delivered through Robolectric's SpeechRecognizer shadow.
 */
@RunWith(RobolectricTestRunner::class)
class SpeechRecognitionTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val manager get() = SpeechRecognitionManager.getInstance(app)

    @get:Rule(order = 0)
    val host = ComposeHostRule()

    @get:Rule(order = 1)
    val rule = createComposeRule()

    /** A device with a speech recognition service and the microphone permission granted. */
    @Before
    fun recognitionServiceAndMicrophone() {
        val service = ComponentName("com.example.speech", "com.example.speech.RecognitionService")
        // The service is added for every app returned by appsOf, so a recognition service resolves
        // whichever package manager is queried.
        appsOf(app).forEach {
            shadowOf(it.packageManager).addServiceIfNotPresent(service)
            shadowOf(it.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
        setPermission(app, true, Manifest.permission.RECORD_AUDIO)
        // The manager comes from getInstance, so it is reset here to drop any recognizer or state
        // left by an earlier test.
        manager.reset()
    }

    /** The system recognizer the manager listens to. */
    private fun recognizer(): ShadowSpeechRecognizer {
        // The field is private, so it is read by reflection; the field name must match the
        // manager's declaration or getDeclaredField throws.
        val field = SpeechRecognitionManager::class.java.getDeclaredField("recognizer").apply { isAccessible = true }
        rule.awaitCondition { field.get(manager) != null }
        // Shadow.extract returns Robolectric's shadow of the manager's own recognizer, so triggers
        // on it reach the manager's listener.
        return Shadow.extract(field.get(manager) as SpeechRecognizer)
    }

    private fun words(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }

    @Test
    fun theButtonListensAndHandsOnTheFinalWordsAndErrors() {
        // Thread-safe lists are used because callbacks may add entries off the test thread.
        val results = CopyOnWriteArrayList<String>()
        val errors = CopyOnWriteArrayList<String>()
        rule.setContent { SpeechRecognitionButton(onResult = { results += it }, onError = { errors += it }) }

        rule.onNodeWithContentDescription("开始语音识别").performClick()
        val system = recognizer()
        // The test waits until listening has started on the shadow before any trigger call.
        rule.awaitCondition { system.lastRecognizerIntent != null }
        // A partial result comes before the final one; the later assert on a single entry shows
        // that partial words are not handed to onResult.
        rule.runOnIdle { system.triggerOnReadyForSpeech(Bundle()); system.triggerOnPartialResults(words("去杭州")) }
        rule.runOnIdle { system.triggerOnResults(words("去杭州玩三天")) }
        rule.awaitCondition { results.isNotEmpty() }
        assertEquals(listOf("去杭州玩三天"), results)

        // 识别完成后再点按钮复位，再开始一次，这次没有识别出内容
        rule.onNodeWithContentDescription("语音识别按钮").performClick()
        rule.onNodeWithContentDescription("开始语音识别").performClick()
        rule.runOnIdle { system.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH) }
        rule.awaitCondition { errors.isNotEmpty() }
        assertEquals(listOf("没有识别出内容，请重试"), errors)
        // The error goes only to onError, and the results list still holds the one earlier entry.
        assertEquals(listOf("去杭州玩三天"), results)
    }

    @Test
    fun theDialogShowsWhatIsHeardThenHandsOnTheResultAndCloses() {
        val results = CopyOnWriteArrayList<String>()
        var dismissed = false
        rule.setContent { SimpleSpeechDialog(onDismiss = { dismissed = true }, onResult = { results += it }) }

        rule.onNodeWithContentDescription("开始录音").performClick()
        val system = recognizer()
        rule.awaitCondition { rule.onAllNodesWithText("正在录音中...").fetchSemanticsNodes().isNotEmpty() }
        rule.runOnIdle { system.triggerOnReadyForSpeech(Bundle()); system.triggerOnPartialResults(words("厦门两日")) }
        // Partial words are shown in the dialog while recording is still going on.
        rule.awaitCondition { rule.onAllNodesWithText("厦门两日").fetchSemanticsNodes().isNotEmpty() }

        rule.onNodeWithContentDescription("停止录音").performClick()
        rule.runOnIdle { system.triggerOnResults(words("厦门两日游")) }
        // The final result is passed on and the dialog closes; the test waits for both.
        rule.awaitCondition { dismissed }
        assertEquals(listOf("厦门两日游"), results)
    }
}
