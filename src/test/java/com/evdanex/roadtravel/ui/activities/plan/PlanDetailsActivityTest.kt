/*
 * Starts PlanDetailsActivity either by plan_id or by ai_reqid. It checks that plan/detail and
 * plan/waymap_v2 are both asked with that key, then checks the info card, the day tabs and the
 * routes drawn on the AMap MapView. drawnRoutes finds every MapView under the decor view and reads
 * each polyline's points as (lat, lng) pairs, so point counts and endpoints can be compared with
 * the server's data. A fixed 411×891 dp screen keeps scrolling and display checks steady. The last
 * test makes plan/detail fail and expects an error text instead of the plan.
 */
package com.evdanex.roadtravel.ui.activities.plan

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.amap.api.maps.MapView
import com.evdanex.roadtravel.TestBackend
import com.evdanex.roadtravel.awaitCondition
import com.evdanex.roadtravel.ui.awaitText
import com.evdanex.roadtravel.ui.launchActivity
import com.evdanex.roadtravel.ui.viewsOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PlanDetailsActivityTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            TestBackend.server
        }
    }

    /**
     * An empty rule: launchActivity starts the activity with its extras, and the rule only queries
     * its Compose content.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Matches any node with a vertical scroll range; the details list is scrolled through it to
     * reach the second day's tab.
     */
    private val verticalList = SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)

    /**
     * onActivity runs its block on the main thread, so the found views are captured in a local and
     * returned after it.
     */
    private fun ActivityScenario<PlanDetailsActivity>.mapViews(): List<MapView> {
        var maps = emptyList<MapView>()
        onActivity { maps = viewsOf<MapView>(it.window.decorView) }
        return maps
    }

    /** Points of each polyline on the map, as (lat, lng). */
    private fun ActivityScenario<PlanDetailsActivity>.drawnRoutes(): List<List<Pair<Double, Double>>> =
        mapViews().flatMap { map -> map.map.polylines.map { line -> line.points.map { it.latitude to it.longitude } } }

    @Test
    fun planIdShowsDetailsDayTabsAndEachDaysRouteOnTheMap() {
        val scenario = launchActivity<PlanDetailsActivity> { putExtra("plan_id", 101) }
        rule.awaitText("杭州西湖两日自驾")
        assertEquals("101", TestBackend.server.lastRequest("plan/detail")!!.query["plan_id"])
        assertEquals("101", TestBackend.server.lastRequest("plan/waymap_v2")!!.query["plan_id"])
        // 信息卡与每天的时间线
        rule.onNodeWithText("2天").assertExists()
        rule.onNodeWithText("西湖两日", substring = true).assertExists()
        // 日期 Tab 在信息卡下面，吸顶
        rule.onNode(verticalList).performScrollToNode(hasText("第2天"))
        assertTrue(rule.onAllNodesWithText("第1天").fetchSemanticsNodes().isNotEmpty())
        // 每天一条路线，点为 [经度, 纬度] 转成的 LatLng：第一天从上海出发，经三个景点
        rule.awaitCondition { scenario.drawnRoutes().size == 2 }
        val routes = scenario.drawnRoutes()
        assertEquals(listOf(13, 5), routes.map { it.size })
        assertEquals(31.2304 to 121.4737, routes[0].first())
        assertEquals(30.2421 to 120.1692, routes[0].last())
        assertEquals(30.2719 to 120.0630, routes[1].last())

        // 点第2天的 Tab，列表滚到第二天
        rule.onAllNodesWithText("第2天")[0].performClick()
        rule.awaitText("灵隐寺")
        // assertIsDisplayed requires the second day's heading to be in view after the scroll, not
        // just composed.
        rule.onNodeWithText("禅意与湿地").assertIsDisplayed()
    }

    @Test
    fun aiReqidLoadsThePlanAndTheToggleSwitchesBetweenMapAndPictures() {
        val scenario = launchActivity<PlanDetailsActivity> { putExtra("ai_reqid", "seed-103") }
        rule.awaitText("成都美食文化两日游")
        assertEquals("seed-103", TestBackend.server.lastRequest("plan/detail")!!.query["ai_reqid"])
        assertEquals("seed-103", TestBackend.server.lastRequest("plan/waymap_v2")!!.query["ai_reqid"])
        // 第二天只有一个景点，没有路线可画
        rule.awaitCondition { scenario.drawnRoutes().map { it.size } == listOf(9) }

        rule.onNodeWithContentDescription("切换到轮播图").performClick()
        rule.awaitCondition { rule.onAllNodesWithContentDescription("行程图片 1").fetchSemanticsNodes().isNotEmpty() }
        // Switching to pictures removes every MapView from the hierarchy; switching back creates
        // one again and redraws its single route.
        rule.awaitCondition { scenario.mapViews().isEmpty() }

        rule.onNodeWithContentDescription("切换到地图").performClick()
        rule.awaitCondition { scenario.drawnRoutes().size == 1 }
        assertTrue(rule.onAllNodesWithContentDescription("切换到轮播图").fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun aFailedDetailLoadShowsItsError() {
        // Set before launch so the activity's first detail request gets a 403.
        TestBackend.server.failNext("plan/detail", 403)
        launchActivity<PlanDetailsActivity> { putExtra("plan_id", 104) }
        rule.awaitText("加载失败", substring = true)
        // The plan's title must never be rendered once the load has failed.
        rule.onNodeWithText("北京经典三日游").assertDoesNotExist()
    }
}
