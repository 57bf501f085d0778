/*
 * Tests the location permission flow behind the city page's relocate button, from the first system
 * request through a denial, an explaining dialog, a permanent denial and a grant made in settings.
 * Before each test the device is moved to a fixed coordinate and the button is awaited, so every
 * click finds the page ready. systemRequest waits for a request object newer than the previous
 * one. answer sets both location permissions and their rationale flags, then delivers the result
 * on the UI thread. recordedDenials reads the ACCESS_FINE_LOCATION history, which counts the
 * denials the manager has recorded.
 */
package com.evdanex.roadtravel.basiclibrary.permission

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.evdanex.roadtravel.TestBackend
import com.evdanex.roadtravel.awaitCondition
import com.evdanex.roadtravel.basiclibrary.LOCATION_PERMISSIONS
import com.evdanex.roadtravel.basiclibrary.answerPermissionDialog
import com.evdanex.roadtravel.basiclibrary.moveDeviceTo
import com.evdanex.roadtravel.basiclibrary.permission.core.PermissionManager
import com.evdanex.roadtravel.basiclibrary.setLocationPermission
import com.evdanex.roadtravel.ui.activities.city.CitySelectionActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

/**
 * Permissions through the screen that asks for a permission without a login: the city page's "重新定位"
 * (EnhancedLocationPermissionRequester → PermissionManager → the activity's launcher). Robolectric
 * records the system request; the test answers it as the user would.
 */
@RunWith(RobolectricTestRunner::class)
class PermissionRequestTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            // Reading TestBackend.server once for the class makes sure the backend exists before
            // any activity makes network calls.
            TestBackend.server
        }
    }

    @get:Rule
    val rule = createAndroidComposeRule<CitySelectionActivity>()

    private val app get() = rule.activity.application
    private val manager get() = PermissionManager.getInstance(app)

    @Before
    fun cityPageOffersToLocate() {
        // With a known device position, the relocate button can appear and later produce a located
        // result.
        moveDeviceTo(app, 31.2304, 121.4737)
        awaitText("重新定位")
    }

    private fun askToLocate() {
        rule.onNodeWithText("重新定位").performClick()
        // The wait lets the click reach the requester and any dialog or system request it
        // triggers.
        rule.waitForIdle()
    }

    /** Waits for a system permission request newer than [previous]. */
    private fun systemRequest(previous: ShadowActivity.PermissionsRequest? = null): ShadowActivity.PermissionsRequest {
        // Identity rather than equality is what separates a fresh system request from the one
        // passed as previous.
        rule.awaitCondition { shadowOf(rule.activity).lastRequestedPermission.let { it != null && it !== previous } }
        return shadowOf(rule.activity).lastRequestedPermission
    }

    /** Answers the system dialog; [askAgain] is what Android reports afterwards as the rationale. */
    private fun answer(request: ShadowActivity.PermissionsRequest, granted: Boolean, askAgain: Boolean = true) {
        setLocationPermission(app, granted)
        // As in the other permission test, the rationale flag is raised only for a denial that may
        // be asked again.
        LOCATION_PERMISSIONS.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, !granted && askAgain) }
        // The result is delivered on the UI thread, where the activity's permission callback runs.
        rule.runOnUiThread { answerPermissionDialog(rule.activity, request, granted) }
        rule.waitForIdle()
    }

    private fun recordedDenials() =
        runBlocking { manager.getPermissionDenialHistory(Manifest.permission.ACCESS_FINE_LOCATION)?.totalDenialCount ?: 0 }

    private fun awaitText(text: String) =
        rule.awaitCondition { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun denialIsExplainedOnTheNextAskPermanentDenialOpensSettingsAndTheGrantLocates() {
        askToLocate()
        val first = systemRequest()
        // The first request asks for every entry of LOCATION_PERMISSIONS, in the same order.
        assertEquals(LOCATION_PERMISSIONS.toList(), first.requestedPermissions.toList())
        answer(first, granted = false)
        rule.awaitCondition { recordedDenials() == 1 }

        // 下次申请：先说明（拒绝提示框），不直接弹系统框
        askToLocate()
        awaitText("您已经拒绝了位置权限，如需使用导航和定位功能需要您同意此权限")
        // The explaining dialog is shown while the recorded request is still the first one, so no
        // system dialog came first.
        assertSame(first, shadowOf(rule.activity).lastRequestedPermission)
        rule.onNodeWithText("重新申请").performClick()
        // askAgain = false makes this second denial permanent for the next ask.
        answer(systemRequest(first), granted = false, askAgain = false)

        // 永久拒绝：引导到应用详情设置页
        askToLocate()
        awaitText("请在设置中开启位置权限，以便应用为您提供精确的导航和定位服务。")
        rule.onNodeWithText("前往设置").performClick()
        // nextStartedActivity returns the intent the settings button started.
        val started: Intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        // The settings page is opened for this app's own package through a package: URI.
        assertEquals(Uri.fromParts("package", app.packageName, null), started.data)

        // 在设置中开启后回来再定位：不再弹任何框，直接定位
        setLocationPermission(app, true)
        val last = shadowOf(rule.activity).lastRequestedPermission
        askToLocate()
        awaitText("当前定位")
        // The same request object before and after shows that locating went ahead with no new
        // system request once permission was granted.
        assertSame(last, shadowOf(rule.activity).lastRequestedPermission)
    }
}
