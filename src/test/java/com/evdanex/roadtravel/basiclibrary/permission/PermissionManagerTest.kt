/*
 * Drives PermissionManager.requestPermissions on a CitySelectionActivity that opens after
 * MainActivity has been set up and stopped, then answers the system requests Robolectric records
 * as a user would. Rule order carries the setup: the order-0 resource builds MainActivity, sets
 * RECORD_AUDIO and CAMERA to denied and clears the manager's denial histories, and only then does
 * the order-1 compose rule launch the second activity. Each test starts request(), waits for a
 * recorded system request, answers it with answer(), and then reads the Deferred result or the
 * denial count. The tests tell a new system dialog from none by comparing request objects by
 * identity.
 */
package com.evdanex.roadtravel.basiclibrary.permission

import com.evdanex.roadtravel.offMain
import android.Manifest
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.evdanex.roadtravel.awaitCondition
import com.evdanex.roadtravel.basiclibrary.answerPermissionDialog
import com.evdanex.roadtravel.basiclibrary.awaitMain
import com.evdanex.roadtravel.basiclibrary.setPermission
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionManager
import com.evdanex.roadtravel.basiclibrary.permission.examples.CameraPermissionExample
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionRequest
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionResult
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionStatus
import com.evdanex.roadtravel.ui.activities.city.CitySelectionActivity
import com.evdanex.roadtravel.ui.activities.main.MainActivity
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * PermissionManager.requestPermissions as BaseActivity sets it up (initialize in onCreate), on the
 * second activity the user opens after MainActivity, as the voice and location requesters call it.
 */
@RunWith(RobolectricTestRunner::class)
class PermissionManagerTest {

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val audio = Manifest.permission.RECORD_AUDIO

    /** The app starts with MainActivity, which the user then leaves for a second page. */
    @get:Rule(order = 0)
    val mainActivityFirst = object : ExternalResource() {
        override fun before() {
            // MainActivity is created, resumed, paused and stopped, so it sits in the background
            // when the compose rule brings CitySelectionActivity to the front.
            Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop()
            setPermission(app, false, audio, Manifest.permission.CAMERA)
            // The manager comes from getInstance, so denial history from an earlier test would
            // still be there; it is cleared here, before the activity under test starts.
            offMain { PermissionManager.getInstance(app).clearAllPermissionDenialHistories() }
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<CitySelectionActivity>()

    private val second get() = rule.activity

    @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
    private fun request(): Deferred<PermissionResult> =
        GlobalScope.async(Dispatchers.Main, CoroutineStart.UNDISPATCHED) {
            PermissionManager.getInstance(app).requestPermissions(PermissionRequest(listOf(audio)))
        }

    /** Answers the system dialog shown on the second activity; [askAgain] is Android's rationale after it. */
    private fun answer(granted: Boolean, askAgain: Boolean = true) {
        // Callers wait for systemDialogShown first, so this is the request most recently recorded
        // on the second activity and is not null.
        val shown = shadowOf(second).lastRequestedPermission
        setPermission(app, granted, *shown.requestedPermissions)
        // The rationale flag is true only for a denial with askAgain; a denial with askAgain =
        // false reports no rationale, and the tests expect the manager to treat that as a
        // permanent denial.
        shown.requestedPermissions.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, !granted && askAgain) }
        // The grant state and rationale flags are set before the result is delivered, so the
        // manager sees the new state when it handles the callback.
        answerPermissionDialog(second, shown, granted)
    }

    private fun systemDialogShown(): Boolean = shadowOf(second).lastRequestedPermission != null

    private fun denials(permission: String = audio) =
        runBlocking { PermissionManager.getInstance(app).getPermissionDenialHistory(permission)?.totalDenialCount ?: 0 }

    @Test
    fun theSecondActivityAsksWithItsOwnLauncherAndAGrantComesBack() {
        val result = request()
        awaitMain { systemDialogShown() }
        answer(granted = true)

        awaitMain { result.isCompleted }
        assertEquals(listOf(audio), (result.getCompleted() as PermissionResult.Granted).permissions)
    }

    @Test
    fun aRecordedDenialStillAsksTheSystemAgainUntilItIsPermanent() {
        val first = request()
        awaitMain { systemDialogShown() }
        answer(granted = false)
        // Waits for both the completed result and the stored count, because the test reads them
        // together and both must be ready first.
        awaitMain { first.isCompleted && denials() == 1 }
        assertTrue((first.getCompleted() as PermissionResult.Denied).permanentlyDeniedPermissions.isEmpty())

        // 记录过一次拒绝，系统仍会弹框，所以再次申请时照常弹出
        shadowOf(second).lastRequestedPermission.let { shown ->
            val again = request()
            // A new request object proves the system dialog was shown again, even though one
            // denial is already on record.
            awaitMain { shadowOf(second).lastRequestedPermission !== shown }
            answer(granted = false, askAgain = false)
            awaitMain { again.isCompleted }
                assertEquals(listOf(audio), (again.getCompleted() as PermissionResult.Denied).permanentlyDeniedPermissions)
        }

        // 永久拒绝后系统不再弹框：直接答复永久拒绝
        val shown = shadowOf(second).lastRequestedPermission
        // Nothing is answered here; the test expects the permanent denial to complete this request
        // without any system dialog.
        val last = request()
        awaitMain { last.isCompleted }
        assertEquals(listOf(audio), (last.getCompleted() as PermissionResult.Denied).permanentlyDeniedPermissions)
        // The same object as before shows no new system request was made for the permanently
        // denied permission.
        assertTrue(shown === shadowOf(second).lastRequestedPermission)

        // 用户随后在系统设置里授予：状态按现在的授予情况答复
        setPermission(app, true, audio)
        // The state follows the current grant, not the stored denial history, so granting outside
        // the app reports GRANTED.
        assertEquals(PermissionStatus.GRANTED, PermissionManager.getInstance(app).getPermissionState(audio).status)
    }

    @Test
    fun theExampleClearsTheHistorySoTheNextAskExplainsWhyBeforeTheSystemDialog() {
        rule.runOnUiThread { second.setContent { CameraPermissionExample(onResult = {}) } }
        val camera = Manifest.permission.CAMERA
        // A node with the text counts as shown once any match appears in the semantics tree.
        fun awaitText(text: String) = rule.awaitCondition { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

        rule.onNodeWithText("申请相机权限").performClick()
        rule.awaitCondition { systemDialogShown() }
        // This first request is kept so the test can later prove the explanation appears before
        // any new system request.
        val first = shadowOf(second).lastRequestedPermission
        answer(granted = false)
        rule.awaitCondition { denials(camera) == 1 }

        rule.onNodeWithText("申请相机权限").performClick()
        awaitText("您已经拒绝了相机权限，如需使用拍照功能需要您同意此权限")
        rule.onNodeWithText("取消").performClick()

        // 清除拒绝历史后，系统仍建议说明理由：先显示说明框，确定后再弹系统框
        rule.onNodeWithText("清除拒绝历史").performClick()
        rule.awaitCondition { denials(camera) == 0 }
        rule.onNodeWithText("申请相机权限").performClick()
        awaitText("应用需要使用相机来拍照和录制视频")
        // After the history is cleared, the rationale text is on screen while the recorded request
        // is still the first one, so the explanation came before the system dialog.
        assertTrue(first === shadowOf(second).lastRequestedPermission)
        rule.onNodeWithText("确定").performClick()
        rule.awaitCondition { shadowOf(second).lastRequestedPermission !== first }
        answer(granted = true)
        // The test ends once the platform reports CAMERA as granted after the second system
        // dialog.
        rule.awaitCondition { app.checkSelfPermission(camera) == android.content.pm.PackageManager.PERMISSION_GRANTED }
    }
}
