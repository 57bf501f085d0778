/*
 * Drives Home in MainActivity into the city selection screen and checks that picking a hot city,
 * searching and the letter sidebar all work. Each test opens Home and gets from openCitySelection
 * both the city activity's scenario and the launch handle used to start it. It then waits for
 * "热门城市" as the sign that the city list has loaded, and destroys the city scenario when it is
 * done. A picked city is checked in two steps: first the result the city activity set on itself,
 * then what Home does once receiveResult hands that result back by hand.
 */
package com.evdanex.roadtravel.ui.activities.city

import android.app.Activity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.evdanex.roadtravel.TestBackend
import com.evdanex.roadtravel.awaitCondition
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreManager
import com.evdanex.roadtravel.basiclibrary.datastore.model.CommonPreferenceKeys
import com.evdanex.roadtravel.ui.activities.main.MainActivity
import com.evdanex.roadtravel.ui.fragments.home.offMain
import com.evdanex.roadtravel.ui.fragments.home.openCitySelection
import com.evdanex.roadtravel.ui.fragments.home.openHome
import com.evdanex.roadtravel.ui.fragments.home.requestCount
import com.evdanex.roadtravel.ui.fragments.home.shown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CitySelectionTest {

    /**
     * Reading TestBackend.server once before any test forces it to be created, so it is running
     * when MainActivity makes its first requests.
     */
    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            TestBackend.server
        }
    }

    /**
     * Launches a fresh MainActivity for each test; the city screen is a second activity started
     * from it.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Replacement rather than input, so each call starts from an empty field instead of appending
     * to the last query; onNode fails if more than one node accepts text.
     */
    private fun search(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)

    @Test
    fun aChosenCityIsReturnedStoredOnceAndShownInHomesTitle() {
        rule.openHome()
        val (city, launch) = rule.openCitySelection()
        rule.awaitCondition { rule.shown("热门城市") }
        assertTrue(TestBackend.server.lastRequest("front/cities") != null)
        // Baseline taken before the pick, so the later checks count only the Home reloads the
        // choice itself causes.
        val indexes = requestCount("front/index")
        rule.onAllNodesWithText("杭州")[0].performClick() // the hot-city button
        assertTrue(city.get().isFinishing)
        val result = shadowOf(city.get())
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals(8, result.resultIntent.getIntExtra("selected_city_id", 0))
        city.pause().stop().destroy() // its own 杭州 button leaves the screen
        // Delivers the city screen's result to MainActivity on the UI thread under the same
        // launch, as if the system had returned it.
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(launch, result.resultCode, result.resultIntent) }

        // Home has handled the choice once it has sent a new front/index request and its title
        // shows 杭州.
        rule.awaitCondition { requestCount("front/index") > indexes && rule.shown("杭州") }
        // City id 8 goes to the server as the string zone_id "8" and is stored under three keys:
        // id, name and initial zone.
        assertEquals("8", TestBackend.server.lastRequest("front/index")!!.query["zone_id"])
        assertEquals(8, rule.offMain { DataStoreManager.getValue(CommonPreferenceKeys.SELECTED_CITY_ID) })
        assertEquals("杭州", rule.offMain { DataStoreManager.getValue(CommonPreferenceKeys.SELECTED_CITY_NAME) })
        assertEquals(8, rule.offMain { DataStoreManager.getValue(CommonPreferenceKeys.INIT_ZONE_ID) })
        // The choice is saved and announced once, so Home reloads once.
        Thread.sleep(1500)
        rule.waitForIdle()
        assertEquals(indexes + 1, requestCount("front/index"))
    }

    @Test
    fun searchFindsCitiesByPinyinAndByNameAndSaysWhenNothingMatches() {
        rule.openHome()
        val (city, _) = rule.openCitySelection()
        rule.awaitCondition { rule.shown("热门城市") }
        // Pinyin match: "HANG" is found in shanghai and hangzhou, so only those two appear, and
        // the hot-city block is replaced by results.
        search("HANG")
        rule.awaitCondition { rule.shown("搜索结果") }
        assertTrue(rule.shown("上海") && rule.shown("杭州"))
        assertFalse(rule.shown("热门城市") || rule.shown("北京") || rule.shown("广州"))

        // Name match: 北京 and 南京 both contain 京, while 天津 does not.
        search("京")
        rule.awaitCondition { rule.shown("北京") && rule.shown("南京") }
        assertFalse(rule.shown("天津"))

        search("zzz")
        // A query with no match shows the empty message; the ✕ then clears it and brings back the
        // hot-city view.
        rule.awaitCondition { rule.shown("未找到相关城市") }
        rule.onNodeWithText("✕").performClick()
        rule.awaitCondition { rule.shown("热门城市") && !rule.shown("搜索结果") }
        city.pause().stop().destroy()
    }

    @Test
    fun theSidebarJumpsToALettersCities() {
        rule.openHome()
        val (city, _) = rule.openCitySelection()
        rule.awaitCondition { rule.shown("热门城市") }
        // 天津 is not shown before the jump, so finding it afterwards proves that tapping the letter
        // moved the list.
        assertFalse(rule.shown("天津"))
        rule.onAllNodesWithText("T")[0].performClick()
        rule.awaitCondition { rule.shown("天津") }
        rule.onNodeWithText("天津").assertIsDisplayed()
        city.pause().stop().destroy()
    }
}
