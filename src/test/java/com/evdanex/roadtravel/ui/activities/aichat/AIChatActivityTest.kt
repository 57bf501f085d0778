package com.evdanex.roadtravel.ui.activities.aichat

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.evdanex.roadtravel.TestBackend
import com.evdanex.roadtravel.awaitCondition
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository
import com.evdanex.roadtravel.ui.activities.main.MainActivity
import com.evdanex.roadtravel.ui.activities.plan.PlanDetailsActivity
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AIChatActivityTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            TestBackend.server
        }
    }

    @get:Rule
    val rule = createEmptyComposeRule()

    private val server get() = TestBackend.server
    private val store get() = DataStoreRepository.getInstance()

    private fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun lastPrompt(): JsonObject = JsonParser.parseString(server.webSocketFrames.last { it.startsWith("{") }).asJsonObject

    private fun <A : android.app.Activity> ActivityScenario<A>.nextStarted(): Intent {
        var intent: Intent? = null
        onActivity { intent = shadowOf(it).nextStartedActivity }
        return intent!!
    }

    private fun texts(): String {
        val all = mutableListOf<String>()
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { root ->
            fun walk(n: SemanticsNode) {
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { all += it.text }
                n.children.forEach(::walk)
            }
            walk(root)
        }
        return all.joinToString(" | ")
    }

    @Test
    fun aiButtonOpensChatWhereAStarterPromptStreamsBackAnItineraryCard() {
        val main = ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("同意并继续").performClick()
        val token = loginByPhoneCode("13800000201")
        rule.onNodeWithContentDescription("AI规划").performClick()
        val intent = main.nextStarted()
        assertEquals(AIChatActivity::class.java.name, intent.component?.className)
        val chat = ActivityScenario.launch<AIChatActivity>(intent)

        rule.awaitCondition { shown("说出你的想法，我来规划行程") }
        rule.awaitCondition { server.lastRequest("chat/prompt_stream")?.query?.get("token") == token }
        rule.onNodeWithText("帮我规划一个杭州2天自驾游").performClick()
        rule.awaitCondition(20_000) { shown("查看详情") }
        println("TEXTS: " + texts())
        assertEquals("帮我规划一个杭州2天自驾游", lastPrompt()["text"].asString)
        assertEquals("", lastPrompt()["context_id"].asString)
        val aiReqid = server.lastRequest("plan/detail")!!.query["ai_reqid"]!!
        assertEquals("1", server.lastRequest("plan/detail")!!.query["need_deduct"])
        assertTrue(runBlocking { store.getConversionID() }.isNotEmpty())

        rule.onNodeWithText("查看详情").performClick()
        val details = chat.nextStarted()
        assertEquals(PlanDetailsActivity::class.java.name, details.component?.className)
        assertEquals(aiReqid, details.getStringExtra("ai_reqid"))
    }
}
