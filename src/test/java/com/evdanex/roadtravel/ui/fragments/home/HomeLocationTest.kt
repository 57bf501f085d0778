package com.evdanex.roadtravel.ui.fragments.home

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.evdanex.roadtravel.TestBackend
import com.evdanex.roadtravel.awaitCondition
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository
import com.evdanex.roadtravel.ui.activities.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Its own class: the app's location service is a process singleton bound to the first
 * Application, and Robolectric makes a new Application for every test method.
 */
@RunWith(RobolectricTestRunner::class)
class HomeLocationTest {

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
    fun aLocationFixReachesGeoStoresCityAndZoneUpdatesTheTitleAndReloadsOnlyOnAZoneChange() {
        val server = TestBackend.server
        val repository = DataStoreRepository.getInstance()
        rule.openHome()
        val indexes = requestCount("front/index")
        fixLocation(30.2741, 120.1551)
        // The fix comes from the city screen's locating, opened from Home's title.
        var (city, _) = rule.openCitySelection()
        rule.awaitCondition { server.lastRequest("front/geo") != null }
        city.pause().stop().destroy()
        val geo = server.lastRequest("front/geo")!!
        assertEquals(30.2741, geo.query["query_lat"]!!.toDouble(), 1e-6)
        assertEquals(120.1551, geo.query["query_lng"]!!.toDouble(), 1e-6)
        rule.awaitCondition { rule.shown("杭州") && requestCount("front/index") == indexes + 1 }
        assertEquals("杭州", rule.offMain { repository.getGeoCity() })
        assertEquals(8, rule.offMain { repository.getGeoZoneId() })
        assertEquals(8, rule.offMain { repository.getInitZoneId() })
        rule.awaitCondition { server.lastRequest("front/index")!!.query["zone_id"] == "8" }

        // A second fix in the same zone asks geo again but does not reload the index.
        val geos = requestCount("front/geo")
        fixLocation(30.28, 120.16)
        city = rule.openCitySelection("杭州").first
        rule.awaitCondition { requestCount("front/geo") == geos + 1 }
        city.pause().stop().destroy()
        Thread.sleep(1000)
        rule.waitForIdle()
        assertEquals(indexes + 1, requestCount("front/index"))
    }
}
