package com.evdanex.roadtravel.ui.fragments.home

import android.Manifest
import android.app.Activity
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.evdanex.roadtravel.TestBackend
import com.evdanex.roadtravel.awaitCondition
import com.evdanex.roadtravel.basiclibrary.auth.wechat.WeChatUserManager
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreManager
import com.evdanex.roadtravel.basiclibrary.datastore.model.CommonPreferenceKeys
import com.evdanex.roadtravel.ui.activities.city.CitySelectionActivity
import com.evdanex.roadtravel.ui.activities.login.LoginActivity
import com.evdanex.roadtravel.ui.activities.login.LoginViewModel
import com.evdanex.roadtravel.ui.activities.main.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

internal typealias MainRule = AndroidComposeTestRule<*, MainActivity>

internal fun ComposeTestRule.shown(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

internal fun requestCount(pathSuffix: String) = TestBackend.server.requests().count { it.path.endsWith(pathSuffix) }

/** Agrees to the privacy dialog when it shows and waits for Home's index and plans. */
internal fun ComposeTestRule.openHome() {
    awaitCondition { shown("同意并继续") || shown("试试这样问") }
    if (shown("同意并继续")) onNodeWithText("同意并继续").performClick()
    awaitCondition { shown("试试这样问") && shown("杭州西湖两日自驾") }
}

/** Runs [block] off the main thread (Robolectric runs the test on it) and waits for it. */
internal fun <T> ComposeTestRule.offMain(block: suspend () -> T): T {
    val job = CoroutineScope(Dispatchers.IO).async { block() }
    awaitCondition { job.isCompleted }
    return runBlocking { job.await() }
}

internal fun ComposeTestRule.logOut() = offMain { WeChatUserManager.getInstance().weChatLogout() }

/** Logs in with phone + SMS code through LoginActivity's LoginViewModel; returns the activity's result code. */
internal fun ComposeTestRule.logIn(login: LoginActivity, phone: String): Int {
    val server = TestBackend.server
    val vm = ViewModelProvider(login)[LoginViewModel::class.java]
    awaitCondition { runCatching { vm.apiService }.isSuccess }
    vm.sendPhoneCode(phone, 2)
    awaitCondition { server.phoneCodeFor(phone, 2) != null }
    vm.loginWithPhoneCode(phone, server.phoneCodeFor(phone, 2)!!)
    awaitCondition { login.isFinishing && offMain { WeChatUserManager.getInstance().isWeChatLoggedIn() } }
    return shadowOf(login).resultCode
}

internal fun ComposeTestRule.logIn(phone: String) {
    val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
    assertEquals(Activity.RESULT_OK, logIn(controller.get(), phone))
    controller.pause().stop().destroy()
}

/** Grants the location permission and hands the location stand-in a GPS fix. */
internal fun fixLocation(lat: Double, lng: Double) {
    val app = ApplicationProvider.getApplicationContext<Application>()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis()
    })
}

/** Waits for the activity Main starts next and takes it. */
internal fun MainRule.nextStarted(cls: Class<*>): android.content.Intent {
    awaitCondition { shadowOf(activity).peekNextStartedActivity()?.component?.className == cls.name }
    return shadowOf(activity).nextStartedActivity
}

/** Waits for the activity Main starts for a result and takes it (also off the plain started list). */
internal fun MainRule.nextStartedForResult(cls: Class<*>): android.content.Intent {
    awaitCondition { shadowOf(activity).peekNextStartedActivityForResult()?.intent?.component?.className == cls.name }
    return shadowOf(activity).nextStartedActivityForResult.intent.also { shadowOf(activity).clearNextStartedActivities() }
}

/** Taps Home's city title and starts the CitySelectionActivity it asked for; returns its controller and the launch intent. */
internal fun MainRule.openCitySelection(shownTitle: String? = null): Pair<ActivityController<CitySelectionActivity>, android.content.Intent> {
    // The title shows the chosen city, or Shanghai (the default zone) before any choice.
    val title = shownTitle ?: offMain { DataStoreManager.getValue(CommonPreferenceKeys.SELECTED_CITY_NAME) }.ifBlank { "上海" }
    awaitCondition { shown(title, substring = true) }
    onAllNodesWithText(title, substring = true)[0].performClick()
    val forCity = nextStartedForResult(CitySelectionActivity::class.java)
    return Robolectric.buildActivity(CitySelectionActivity::class.java, forCity).setup() to forCity
}
