/*
 * Tests the favourite plans list against TestBackend, using the app's own ApiService both for
 * login and for seeding favourites. Each test logs in with its own phone number so that favourites
 * do not carry over between tests. Favourites come either from fixed "seed-N" ids or from plans
 * drafted over the chat websocket; each draft's finish event yields a request id, which is then
 * favourited. The tests cover paging past 20 items, opening a plan's details, removal through a
 * failed and then a successful call, and the empty list.
 */
package com.evdanex.roadtravel.ui.activities.favorite

import android.content.Context
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ApplicationProvider
import com.evdanex.roadtravel.TestBackend
import com.evdanex.roadtravel.awaitCondition
import com.evdanex.roadtravel.basiclibrary.network.NetworkManager
import com.evdanex.roadtravel.common.events.AppEvent
import com.evdanex.roadtravel.common.events.AppEventBus
import com.evdanex.roadtravel.ui.activities.plan.PlanDetailsActivity
import com.evdanex.roadtravel.ui.awaitText
import com.evdanex.roadtravel.ui.launchActivity
import com.evdanex.roadtravel.ui.logInWithPhone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class FavoritePlansActivityTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            TestBackend.server
        }
    }

    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * A getter, so every use asks NetworkManager again for the service bound to the application
     * context.
     */
    private val api get() = NetworkManager.getApiService(ApplicationProvider.getApplicationContext<Context>())

    /** Favourites the shipped plans, oldest first, through the app's plan/submit call. */
    private fun collectSeeds(vararg ids: Int) = ids.forEach { id ->
        assertEquals(0, runBlocking { api.collectPlan("seed-$id") }.code)
    }

    /** Has the stand-in's chat draft one plan per prompt (over its websocket) and favourites each. */
    private fun collectDrafts(token: String, prompts: List<String>) {
        // Copy-on-write because OkHttp calls onMessage on its own thread while the test thread
        // keeps reading the size.
        val reqids = CopyOnWriteArrayList<String>()
        // The ws URL is the base URL with "http" swapped for "ws", and the token rides in the
        // query string.
        val socket = OkHttpClient().newWebSocket(
            Request.Builder().url(TestBackend.server.baseUrl.replace("http", "ws") + "api/v1/front/chat/prompt_stream?token=$token").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Frames without a data object are ignored; only yj_finish events add an id,
                    // one per finished draft.
                    val data = JSONObject(text).optJSONObject("data") ?: return
                    if (data.optString("event") == "yj_finish") reqids += data.getJSONObject("data").getString("request_id")
                }
            })
        // All prompts go out at once on one socket, each with an empty context_id.
        prompts.forEach { socket.send(JSONObject().put("text", it).put("context_id", "").toString()) }
        // Waits up to 60 s until every prompt has reported its finish.
        rule.awaitCondition(60_000) { reqids.size == prompts.size }
        socket.close(1000, null)
        // Business code 0 means the server took the favourite.
        reqids.forEach { assertEquals(0, runBlocking { api.collectPlan(it) }.code) }
    }

    @Test
    fun moreThanOnePageLoadsAndTappingAPlanOpensItsDetails() {
        val token = rule.logInWithPhone("13900000001")
        collectSeeds(101, 102, 103, 104, 105)
        // Prompt i uses cities[i % 8] and i / 8 + 1 days, so i = 0 gives 北京 for 1 day, i = 9 gives
        // 天津 for 2 days, and each city appears twice.
        val cities = listOf("北京", "天津", "西安", "成都", "重庆", "南京", "苏州", "广州")
        // 16 more: 21 in all, one more than a page of 20
        collectDrafts(token, (0 until 16).map { "从${cities[it % 8]}出发去深圳玩${it / 8 + 1}天" })

        val scenario = launchActivity<FavoritePlansActivity>()
        rule.awaitCondition { TestBackend.server.lastRequest("user/planlist") != null }
        // The first load asks for page 1.
        assertEquals("1", TestBackend.server.lastRequest("user/planlist")!!.query["page"])
        // The newest favourites are the Shenzhen drafts, so they appear first.
        rule.awaitText("深圳")
        // 最早收藏的杭州行程（上海→杭州）排在第21条，在第2页
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("杭州"))
        // Scrolling to the end of page 1 is what makes the list ask for page 2.
        rule.awaitCondition { TestBackend.server.lastRequest("user/planlist")!!.query["page"] == "2" }
        // Scrolled to again because 杭州 only exists once page 2 has loaded.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("杭州"))
        rule.onAllNodesWithText("杭州").onFirst().performClick()
        rule.waitForIdle()
        scenario.onActivity {
            // Robolectric records the intent the activity started, so its target and plan_id can
            // be read without opening it.
            val started = shadowOf(it).nextStartedActivity
            assertEquals(PlanDetailsActivity::class.java.name, started.component!!.className)
            assertTrue(started.getIntExtra("plan_id", 0) > 0)
        }
    }

    @Test
    fun removingAPlanTakesItOffTheListAndTellsTheApp() {
        rule.logInWithPhone("13900000002")
        collectSeeds(105, 101)  // 最新在前：上海→杭州，广州→厦门
        val events = CopyOnWriteArrayList<AppEvent>()
        // An Unconfined collector starts at once and records every event on the bus; it is
        // cancelled at the end.
        val job = CoroutineScope(Dispatchers.Unconfined).launch { AppEventBus.events.collect { events += it } }

        launchActivity<FavoritePlansActivity>()
        rule.awaitText("厦门")
        rule.awaitText("杭州")

        // 服务器出错：提示失败，行程仍在列表里
        TestBackend.server.failNext("user/planremove", 403)
        // The first heart belongs to the top plan, the newest favourite 杭州, and this first remove
        // call is failed with 403.
        rule.onAllNodesWithContentDescription("收藏")[0].performClick()
        rule.awaitCondition { ShadowToast.getTextOfLatestToast() == "取消收藏失败" }
        rule.onNodeWithText("杭州").assertExists()

        // Same tap again; with no failure queued it succeeds and the plan leaves the list.
        rule.onAllNodesWithContentDescription("收藏")[0].performClick()
        rule.awaitCondition { rule.onAllNodesWithText("杭州").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("厦门").assertExists()
        assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast())
        // The app must announce the removal as a FavoritesChanged event with action "remove".
        assertTrue(events.any { it is AppEvent.FavoritesChanged && it.action == "remove" })
        job.cancel()
    }

    @Test
    fun noFavouritesShowsTheEmptyContent() {
        // A fresh number that was never used for seeding, so its list is empty.
        rule.logInWithPhone("13900000003")
        launchActivity<FavoritePlansActivity>()
        rule.awaitText("暂无收藏的行程")
    }
}
