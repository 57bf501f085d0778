package com.evdanex.roadtravel.ui.activities.city

import android.app.Activity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.evdanex.roadtravel.TestBackend
import com.evdanex.roadtravel.awaitCondition
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreManager
import com.evdanex.roadtravel.basiclibrary.datastore.model.CommonPreferenceKeys
import com.evdanex.roadtravel.ui.activities.main.MainActivity
import com.evdanex.roadtravel.ui.fragments.home.fixLocation
import com.evdanex.roadtravel.ui.fragments.home.offMain
import com.evdanex.roadtravel.ui.fragments.home.openCitySelection
import com.evdanex.roadtravel.ui.fragments.home.openHome
import com.evdanex.roadtravel.ui.fragments.home.shown
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Its own class: the app's location service is a process singleton bound to the first Application. */
@RunWith(RobolectricTestRunner::class)
class CityLocateTest {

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
    fun locateMeAsksAgainLocatesAndChoosingTheLocatedCityReachesHome() {
        rule.openHome()
        val (city, launch) = rule.openCitySelection()
        // Without the permission the screen does not locate and offers to retry.
        rule.awaitCondition { rule.shown("重新定位") }
        fixLocation(31.30, 120.59) // the user grants the permission; the device is in Suzhou
        rule.onNodeWithText("重新定位").performClick()
        // The stand-in has no geocoder, so the located card carries no city name of its own; Home's
        // title, which shows it too until geo answers, then says 苏州.
        rule.awaitCondition { rule.shown("当前定位") && rule.shown("苏州") && rule.onAllNodesWithText("未知城市").fetchSemanticsNodes().size == 1 }
        rule.onAllNodesWithText("未知城市")[0].performClick()
        val result = shadowOf(city.get())
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals(9, result.resultIntent.getIntExtra("selected_city_id", 0))
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(launch, result.resultCode, result.resultIntent) }
        city.pause().stop().destroy()
        rule.awaitCondition { rule.offMain { DataStoreManager.getValue(CommonPreferenceKeys.SELECTED_CITY_ID) } == 9 }
        rule.awaitCondition { TestBackend.server.lastRequest("front/index")!!.query["zone_id"] == "9" }
    }
}
