/*
 * Drives LocationViewModel and the Compose location requesters against Robolectric's system
 * LocationManager shadow. Helpers set the permissions and move the device, and the tests then pump
 * the main looper with awaitMain or awaitCondition until the state flow shows the expected fix or
 * status. The tests cover a single fix plus a geo lookup of its city, and continuous updates that
 * need permission (coarse alone is enough). They also cover failure with every provider removed
 * followed by a retry, and requesters that start and stop with their composition. The tests that
 * read LocationManager.getInstance(app) directly clear or inspect that shared instance's state.
 */
package com.evdanex.roadtravel.basiclibrary.location

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.evdanex.roadtravel.TestBackend
import com.evdanex.roadtravel.awaitCondition
import com.evdanex.roadtravel.basiclibrary.ComposeHostRule
import com.evdanex.roadtravel.basiclibrary.location.compose.ContinuousLocationRequester
import com.evdanex.roadtravel.basiclibrary.location.compose.LocationInfoCard
import com.evdanex.roadtravel.basiclibrary.location.compose.LocationRequester
import com.evdanex.roadtravel.basiclibrary.location.compose.collectLocationState
import com.evdanex.roadtravel.basiclibrary.location.model.LocationState
import com.evdanex.roadtravel.basiclibrary.location.service.LocationManager
import com.evdanex.roadtravel.basiclibrary.awaitMain
import com.evdanex.roadtravel.basiclibrary.moveDeviceTo
import com.evdanex.roadtravel.basiclibrary.setLocationPermission
import com.evdanex.roadtravel.basiclibrary.setPermission
import com.evdanex.roadtravel.basiclibrary.systemLocationOf
import com.evdanex.roadtravel.basiclibrary.location.config.LocationConfig
import com.evdanex.roadtravel.basiclibrary.location.model.LocationData
import com.evdanex.roadtravel.basiclibrary.location.model.LocationStatus
import com.evdanex.roadtravel.basiclibrary.location.viewmodel.LocationViewModel
import com.evdanex.roadtravel.basiclibrary.network.NetworkManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The location calls CitySelectionScreen makes (LocationViewModel: initialize, single fix,
 * continuous, stop, retry) over the AMap stand-in, with the fix set through Robolectric's
 * LocationManager shadow and the city answered by the stand-in server's geo, as Home asks it;
 * then the Compose requester and display composables.
 */
@RunWith(RobolectricTestRunner::class)
class LocationTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            // Only references TestBackend.server, so its initialisation runs once before the first
            // test of this class.
            TestBackend.server
        }
    }

    private val app: Application = ApplicationProvider.getApplicationContext()

    @get:Rule(order = 0)
    val host = ComposeHostRule()

    @get:Rule(order = 1)
    val rule = createComposeRule()

    @Test
    fun singleFixReadsBackAsLocationDataAndGeoNamesItsCity() {
        setLocationPermission(app, true)
        moveDeviceTo(app, 30.2741, 120.1551)
        // Permission and position are both set before the view model exists, so its first request
        // already sees them.
        val viewModel = LocationViewModel(app)

        // Every test here calls this before any startLocation or getSingleLocation.
        viewModel.initializeLocationService()
        var single: Result<LocationData>? = null
        viewModel.getSingleLocation { single = it }
        // The callback arrives through the main looper, so awaitMain runs that looper until the
        // result is set.
        awaitMain { single != null }

        // getOrThrow rethrows a failed fix's own exception, which makes a failure readable in the
        // test report.
        val data = single!!.getOrThrow()
        assertEquals(30.2741, data.latitude, 1e-6)
        assertEquals(120.1551, data.longitude, 1e-6)
        assertTrue(data.isValid())
        // The same LocationData must reach both the callback and the view model's state flow.
        assertEquals(data, viewModel.locationState.value.locationData)
        // The geo request goes through the app's ApiService, and the fixed coordinates are
        // expected to resolve to 杭州.
        val geo = runBlocking { NetworkManager.getApiService(app).getGeoInfo(data.latitude, data.longitude) }
        assertEquals("杭州", geo.data.city)
    }

    @Test
    fun continuousFollowsMovesUntilStoppedAndNeedsPermissionFirst() {
        setLocationPermission(app, false)
        val viewModel = LocationViewModel(app)
        viewModel.initializeLocationService()

        // 没有定位权限：不开始定位，状态要求权限，单次定位直接失败
        viewModel.startLocation(LocationConfig.continuous(1000))
        // No waiting is needed: without permission, startLocation sets PERMISSION_DENIED before it
        // returns.
        assertEquals(LocationStatus.PERMISSION_DENIED, viewModel.locationState.value.status)
        assertTrue(viewModel.locationState.value.needsPermission)
        var single: Result<LocationData>? = null
        viewModel.getSingleLocation { single = it }
        awaitMain { single != null }
        // A single fix without permission must end as a failure rather than never calling back.
        assertTrue(single!!.isFailure)

        // 只授予大致位置（Android 12 起用户可以这样选）也能定位
        setPermission(app, true, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        moveDeviceTo(app, 31.2304, 121.4737)
        viewModel.startLocation(LocationConfig.continuous(1000))
        // Exact Double comparison: the shadow's coordinates are expected to pass through
        // unchanged.
        awaitMain { viewModel.locationState.value.locationData?.latitude == 31.2304 }
        moveDeviceTo(app, 32.0603, 118.7969)
        // The second move arrives without another start call, which shows the request is
        // continuous.
        awaitMain { viewModel.locationState.value.locationData?.latitude == 32.0603 }

        viewModel.stopLocation()
        // The main looper is idled so the stop has been processed before the status is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LocationStatus.STOPPED, viewModel.locationState.value.status)
        moveDeviceTo(app, 22.5431, 114.0579)
        shadowOf(Looper.getMainLooper()).idle()
        // After the stop, a further device move must not change the stored fix, so the last
        // latitude stays 32.0603.
        assertEquals(32.0603, viewModel.locationState.value.locationData!!.latitude, 1e-6)
    }

    @Test
    fun retryAfterNoProviderLocatesOnceAProviderIsBack() {
        setLocationPermission(app, true)
        val viewModel = LocationViewModel(app)
        viewModel.initializeLocationService()
        // Removing gps, network and fused leaves no provider, so the single high-accuracy start
        // must end in FAILED.
        listOf(android.location.LocationManager.GPS_PROVIDER, android.location.LocationManager.NETWORK_PROVIDER, "fused")
            .forEach { systemLocationOf(app).removeProvider(it) }

        viewModel.startLocation(LocationConfig.singleHighAccuracy())
        awaitMain { viewModel.locationState.value.status == LocationStatus.FAILED }

        systemLocationOf(app).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true)
        moveDeviceTo(app, 24.4798, 118.0894)
        // retryLocation is called without a config, and it must reach SUCCESS at the new position
        // once GPS is enabled again.
        viewModel.retryLocation()
        awaitMain { viewModel.locationState.value.status == LocationStatus.SUCCESS }
        assertEquals(24.4798, viewModel.locationState.value.locationData!!.latitude, 1e-6)
    }

    @Test
    fun aRequesterStartsWithItsOwnConfigAndTheCardShowsTheFix() {
        setLocationPermission(app, true)
        moveDeviceTo(app, 24.4798, 118.0894)
        // Clearing the state prevents a fix left by an earlier test from satisfying the checks
        // below.
        LocationManager.getInstance(app).clearLocationState()
        val states = CopyOnWriteArrayList<LocationState>()
        rule.setContent {
            LocationRequester(config = LocationConfig.singleHighAccuracy(), autoStart = true, onLocationResult = { states += it }) { state ->
                val shown = collectLocationState(state)
                LocationInfoCard(data = shown.locationData, state = shown.locationState)
            }
        }

        // The card prints coordinates with six decimals, so 24.4798 and 118.0894 appear as
        // 24.479800 and 118.089400.
        rule.awaitCondition { rule.onAllNodesWithText("坐标: 24.479800, 118.089400").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(states.any { it.status == LocationStatus.SUCCESS })
    }

    @Test
    fun aContinuousRequesterStopsLocatingWhenItLeavesTheScreen() {
        setLocationPermission(app, true)
        moveDeviceTo(app, 31.2304, 121.4737)
        // A snapshot state, so setting it false removes the requester from composition.
        var onScreen by mutableStateOf(true)
        val fixes = CopyOnWriteArrayList<LocationData>()
        rule.setContent { if (onScreen) ContinuousLocationRequester(interval = 1000, autoStart = true, onLocationUpdate = { fixes += it }) {} }
        rule.awaitCondition { fixes.any { it.latitude == 31.2304 } }

        rule.runOnIdle { onScreen = false }
        rule.waitForIdle()
        // Leaving composition must stop the continuous request on the shared LocationManager.
        assertEquals(LocationStatus.STOPPED, LocationManager.getInstance(app).locationState.value.status)
    }
}
