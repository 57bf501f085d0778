/*
 * Covers Home inside MainActivity against the test backend: index content and hot-tag filtering,
 * prompts that pass through LoginActivity when logged out, and the favourite star on plan cards.
 * The rule does not run the activities Home starts; nextStarted and nextStartedForResult take
 * their intents from MainActivity's shadow. The login activity is then built with Robolectric, and
 * its result is fed back through receiveResult. Star state is read from the content descriptions
 * "未喜欢" and "已喜欢", counted over all cards. Favourite checks compare three places: server requests,
 * the local FavoriteRepository, and the star on Home.
 */
package com.evdanex.roadtravel.ui.fragments.home

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.evdanex.roadtravel.TestBackend
import com.evdanex.roadtravel.awaitCondition
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository
import com.evdanex.roadtravel.data.repository.FavoriteRepository
import com.evdanex.roadtravel.ui.activities.aichat.AIChatActivity
import com.evdanex.roadtravel.ui.activities.favorite.FavoritePlansActivity
import com.evdanex.roadtravel.ui.activities.favorite.FavoritePlansViewModel
import com.evdanex.roadtravel.ui.activities.favorite.models.FavoriteListItem
import com.evdanex.roadtravel.ui.activities.login.LoginActivity
import com.evdanex.roadtravel.ui.activities.main.MainActivity
import com.evdanex.roadtravel.ui.activities.plan.PlanDetailsActivity
import com.evdanex.roadtravel.ui.activities.plan.models.PromptOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            TestBackend.server
        }
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val server get() = TestBackend.server

    /**
     * Counts nodes with that description, which is the number of cards whose star is in that
     * state.
     */
    private fun starCount(state: String) = rule.onAllNodesWithContentDescription(state).fetchSemanticsNodes().size

    /**
     * Scrolls first, since a prompt may lie outside the visible part of the list.
     */
    private fun clickPrompt(prompt: String) = rule.onNodeWithText(prompt).performScrollTo().performClick()

    @Test
    fun indexShowsTagsBannersPromptsAndAHotTagLoadsItsPlans() {
        rule.openHome()
        assertTrue(rule.shown("周末游") && rule.shown("帮我规划杭州2天自驾游"))
        assertTrue(rule.onAllNodesWithContentDescription("AI帮你规划周末").fetchSemanticsNodes().isNotEmpty())
        // Several nodes show this tag text, so the first is clicked; the plans request must then
        // carry it as hot_tag.
        rule.onAllNodesWithText("美食之旅")[0].performClick()
        rule.awaitCondition { server.lastRequest("front/plans")?.query?.get("hot_tag") == "美食之旅" }
        rule.awaitCondition { rule.shown("成都美食文化两日游") && !rule.shown("杭州西湖两日自驾") }
    }

    @Test
    fun promptLoggedOutGoesThroughLoginToAiChatAndLoggedInStraightThere() {
        rule.logOut()
        // Stored before Home opens; it must reach AIChatActivity as conversationId.
        rule.offMain { DataStoreRepository.getInstance().setConversionID("conv-9") }
        rule.openHome()
        clickPrompt("帮我规划杭州2天自驾游")
        // While logged out, the prompt opens LoginActivity for a result instead of chat.
        val forLogin = rule.nextStartedForResult(LoginActivity::class.java)
        val login = Robolectric.buildActivity(LoginActivity::class.java, forLogin).setup()
        val code = rule.logIn(login.get(), "13800000001")
        // Hands Main the login's result code and intent on the UI thread, which is what makes Home
        // go on to AI chat.
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(forLogin, code, shadowOf(login.get()).resultIntent) }
        login.pause().stop().destroy()
        var chat = rule.nextStarted(AIChatActivity::class.java)
        assertEquals("帮我规划杭州2天自驾游", chat.getStringExtra("inputPrompt"))
        assertEquals("conv-9", chat.getStringExtra("conversationId"))

        // Now logged in: the next prompt opens AI chat directly.
        clickPrompt("成都美食之旅怎么吃")
        chat = rule.nextStarted(AIChatActivity::class.java)
        assertEquals("成都美食之旅怎么吃", chat.getStringExtra("inputPrompt"))
    }

    @Test
    fun loginAnsweringBindPhoneStillGoesOnToAiChat() {
        rule.logOut()
        rule.openHome()
        clickPrompt("帮我规划杭州2天自驾游")
        val forLogin = rule.nextStartedForResult(LoginActivity::class.java)
        // A RESULT_NEED_BIND_PHONE answer with no data still leads on to AI chat with the prompt.
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(forLogin, LoginActivity.RESULT_NEED_BIND_PHONE, null) }
        val chat = rule.nextStarted(AIChatActivity::class.java)
        assertEquals("帮我规划杭州2天自驾游", chat.getStringExtra("inputPrompt"))
    }

    @Test
    fun planCardOpensDetailsAndTheStarRoundTripsWithTheServer() {
        rule.logIn("13800000002")
        rule.openHome()
        rule.onNodeWithText("杭州西湖两日自驾").performClick()
        val details = rule.nextStarted(PlanDetailsActivity::class.java)
        // Before collecting, the card opens details by ai_reqid.
        val reqid = details.getStringExtra("ai_reqid")!!
        assertTrue(reqid.isNotBlank())

        val before = starCount("未喜欢")
        // Starring the first card must send plan/submit with that card's ai_reqid and add the plan
        // to local favourites.
        rule.onAllNodesWithContentDescription("未喜欢")[0].performClick()
        rule.awaitCondition { starCount("已喜欢") == 1 }
        assertEquals(reqid, server.lastRequest("front/plan/submit")!!.query["ai_reqid"])
        val local = FavoriteRepository(rule.activity)
        // The local list is read off the main thread and polled until it holds the reqid.
        rule.awaitCondition { rule.offMain { local.getFavoritePlans() }.any { it.aiReqid == reqid } }
        // After collecting, the card carries the id plan/submit gave back, and un-collecting sends it.
        rule.onNodeWithText("杭州西湖两日自驾").performClick()
        // getIntExtra falls back to 0 when the intent has no plan_id.
        val favId = rule.nextStarted(PlanDetailsActivity::class.java).getIntExtra("plan_id", 0)

        rule.onAllNodesWithContentDescription("已喜欢")[0].performClick()
        // Un-starring returns the count to its earlier value, and planremove must carry the id the
        // card opened details with.
        rule.awaitCondition { starCount("未喜欢") == before }
        assertEquals(favId.toString(), server.lastRequest("front/user/planremove")!!.query["plan_id"])
        rule.awaitCondition { rule.offMain { local.getFavoritePlans() }.none { it.aiReqid == reqid } }
    }

    @Test
    fun starWhileLoggedOutAsksForLoginWithoutCallingTheServer() {
        rule.logOut()
        rule.openHome()
        // Counted before the click so the later assertion shows that the click added no submit
        // request.
        val submits = requestCount("front/plan/submit")
        rule.onAllNodesWithContentDescription("未喜欢")[0].performClick()
        rule.awaitCondition { ShadowToast.getTextOfLatestToast() == "请先登录后再收藏" }
        assertEquals(submits, requestCount("front/plan/submit"))
        assertEquals(0, starCount("已喜欢"))
    }

    @Test
    fun aFavouriteRemovedInFavouritesReachesHome() {
        rule.logIn("13800000003")
        rule.openHome()
        rule.onAllNodesWithContentDescription("未喜欢")[0].performClick()
        rule.awaitCondition { starCount("已喜欢") == 1 }
        rule.onNodeWithText("杭州西湖两日自驾").performClick()
        val favId = rule.nextStarted(PlanDetailsActivity::class.java).getIntExtra("plan_id", 0)

        // Removes the favourite through FavoritePlansActivity's own view model while Main stays
        // open underneath.
        val favourites = Robolectric.buildActivity(FavoritePlansActivity::class.java).setup()
        val vm = ViewModelProvider(favourites.get())[FavoritePlansViewModel::class.java]
        vm.toggleFavorite(FavoriteListItem(id = favId, promptOptions = PromptOptions()))
        rule.awaitCondition { server.lastRequest("front/user/planremove")?.query?.get("plan_id") == favId.toString() }
        favourites.pause().stop().destroy()
        // Home's star clears without the test reloading Home.
        rule.awaitCondition { starCount("已喜欢") == 0 }
    }
}
