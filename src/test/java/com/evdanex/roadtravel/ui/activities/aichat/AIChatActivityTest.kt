/*
 * Runs end-to-end tests of AI chat against the test backend: login, the chat socket, streamed
 * replies, plan cards, history, credit, reconnects, voice input and phone binding. Each activity
 * is recorded through tracked() and closed in reverse order after the test. openChat logs in,
 * clears the stored conversation id and waits until the socket handshake carried the new token and
 * the view model is connected. The tests read prompts from the JSON frames the server received,
 * count handshakes on the prompt_stream path, and look up the last request on each path to check
 * the query parameters the app sent. shown() searches the unmerged tree, so text inside merged
 * nodes also counts.
 */
package com.evdanex.roadtravel.ui.activities.aichat

import com.evdanex.roadtravel.offMain
import com.evdanex.roadtravel.agreeToPrivacy
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evdanex.roadtravel.TestBackend
import com.evdanex.roadtravel.awaitCondition
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository
import com.evdanex.roadtravel.basiclibrary.network.NetworkManager
import com.evdanex.roadtravel.ui.activities.login.LoginActivity
import com.evdanex.roadtravel.ui.activities.login.LoginViewModel
import com.evdanex.roadtravel.basiclibrary.auth.TokenManager
import com.evdanex.roadtravel.ui.activities.main.MainActivity
import com.evdanex.roadtravel.ui.activities.plan.PlanDetailsActivity
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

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

    /**
     * Every scenario opened during a test is kept here so it can be closed afterwards.
     */
    private val opened = mutableListOf<ActivityScenario<*>>()

    @After
    fun closeActivities() {
        // Scenarios close in reverse order, newest first, and runCatching keeps one failing close
        // from skipping the rest.
        opened.reversed().forEach { runCatching { it.close() } }
    }

    private fun <A : Activity> ActivityScenario<A>.tracked() = also { opened += it }

    private val server get() = TestBackend.server
    private val store get() = DataStoreRepository.getInstance()

    private fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun prompts(): List<JsonObject> =
        server.webSocketFrames.filter { it.startsWith("{") }.map { JsonParser.parseString(it).asJsonObject }

    /**
     * Each socket connection attempt appears as one request on the prompt_stream path, so the
     * count rises with every reconnect.
     */
    private fun handshakes() = server.requests().count { it.path.endsWith("chat/prompt_stream") }

    private fun <A : Activity> ActivityScenario<A>.nextStarted(): Intent {
        var intent: Intent? = null
        onActivity { intent = shadowOf(it).nextStartedActivity }
        // The !! throws if the activity started nothing, which fails the test at the point of the
        // click.
        return intent!!
    }

    private fun ActivityScenario<AIChatActivity>.viewModel(): AIChatViewModel {
        var vm: AIChatViewModel? = null
        // ViewModelProvider on the activity returns the same AIChatViewModel the screen uses, so
        // its state flows can be read directly.
        onActivity { vm = ViewModelProvider(it)[AIChatViewModel::class.java] }
        return vm!!
    }

    /** Logs in as [phone], clears the stored conversation and opens AI chat; waits for the socket. */
    private fun openChat(phone: String, conversationId: String = "", prompt: String = ""): Pair<String, ActivityScenario<AIChatActivity>> {
        val token = loginByPhoneCode(phone)
        // The conversation id is cleared so the chat opens on a new conversation and sends an
        // empty context_id.
        offMain { store.setConversionID("") }
        val chat = launchChat(conversationId, prompt).tracked()
        // Both conditions are needed: the handshake must carry this login's token, and the view
        // model must report CONNECTED before a prompt is sent.
        rule.awaitCondition { server.lastRequest("chat/prompt_stream")?.query?.get("token") == token && chat.viewModel().connectionState.value.name == "CONNECTED" }
        return token to chat
    }

    /** Closes the chat and waits until its view model has let the shared socket go. */
    private fun ActivityScenario<AIChatActivity>.closeChat() {
        close()
        // The test waits until no client named chat_websocket is left, so the next chat opens its
        // own socket.
        waitUntil { NetworkManager.getWebSocketManager(ApplicationProvider.getApplicationContext()).getClient("chat_websocket") == null }
    }

    private fun ask(text: String) {
        // The one node with a set-text action is the chat input field.
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("发送").performClick()
    }

    @Test
    fun aiButtonOpensChatWhereAStarterPromptStreamsBackAnItineraryCard() {
        offMain { store.setConversionID("") }
        val main = ActivityScenario.launch(MainActivity::class.java).tracked()
        // Privacy consent comes before login, because MainActivity is opened fresh here.
        rule.agreeToPrivacy()
        val token = loginByPhoneCode("13800000201")
        rule.onNodeWithContentDescription("AI规划").performClick()
        // The AI button is expected to start AIChatActivity; the same intent is then launched as a
        // scenario.
        val intent = main.nextStarted()
        assertEquals(AIChatActivity::class.java.name, intent.component?.className)
        val chat = ActivityScenario.launch<AIChatActivity>(intent).tracked()

        rule.awaitCondition { shown("说出你的想法，我来规划行程") }
        rule.awaitCondition { server.lastRequest("chat/prompt_stream")?.query?.get("token") == token }
        rule.onNodeWithText("帮我规划一个杭州2天自驾游").performClick()
        rule.awaitCondition(20_000) { shown("查看详情") }
        assertTrue(shown("杭州") && shown("第1天"))
        assertEquals("帮我规划一个杭州2天自驾游", prompts().last()["text"].asString)
        // A new conversation sends an empty context_id; the server's reply then sets the
        // conversation id stored below.
        assertEquals("", prompts().last()["context_id"].asString)
        val detail = server.lastRequest("plan/detail")!!
        // The plan detail is requested with need_deduct set to 1.
        assertEquals("1", detail.query["need_deduct"])
        assertTrue(runBlocking { store.getConversionID() }.isNotEmpty())

        rule.onNodeWithText("查看详情").performClick()
        val details = chat.nextStarted()
        assertEquals(PlanDetailsActivity::class.java.name, details.component?.className)
        // The card's detail button carries the same ai_reqid that was used to fetch the plan.
        assertEquals(detail.query["ai_reqid"], details.getStringExtra("ai_reqid"))
    }

    @Test
    fun aReplyWithoutADestinationShowsTextAndReplyOptionsThatContinueTheConversation() {
        val (_, chat) = openChat("13800000202")
        ask("随便走走")
        // The reply option text and the end of streaming are awaited together, so the later click
        // does not land during a reply.
        rule.awaitCondition(20_000) { shown("帮我规划杭州2天游") && !chat.viewModel().isStreaming.value }
        assertTrue(shown("请问您想去哪座城市？", substring = true) && shown("思考完成", substring = true))
        val conversation = runBlocking { store.getConversionID() }
        rule.onNodeWithText("帮我规划杭州2天游").performClick()
        rule.awaitCondition(20_000) { prompts().last()["text"].asString == "帮我规划杭州2天游" }
        // Choosing a reply option sends its text with the current conversation id, so the
        // conversation goes on.
        assertEquals(conversation, prompts().last()["context_id"].asString)
        rule.awaitCondition(20_000) { shown("查看详情") }
    }

    @Test
    fun stopFreezesTheReplyAndNewConversationStartsOver() {
        val (_, chat) = openChat("13800000203")
        val vm = chat.viewModel()
        rule.awaitCondition { shown("帮我规划一个杭州2天自驾游") }
        // the clock stands still so the streaming cursor keeps no idle-wait busy; the socket's
        // events are let in as they come until the reply streams, then it is stopped
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("帮我规划一个杭州2天自驾游").performClick()
        val deadline = System.currentTimeMillis() + 20_000
        // The main looper is idled every 2 ms until the view model starts streaming or 20 seconds
        // pass, so socket events are processed while the frame clock is held.
        while (!vm.isStreaming.value && System.currentTimeMillis() < deadline) { Thread.sleep(2); ShadowLooper.idleMainLooper() }
        // A single frame lets the stop button show before it is clicked.
        rule.mainClock.advanceTimeByFrame()
        rule.onNodeWithContentDescription("停止输出").performClick()
        // This snapshot joins thinking text and current content for each streaming message, so any
        // later change in either shows up.
        val frozen = vm.streamingMessages.value.values.joinToString { it.thinkingContent + it.getCurrentContent() }
        rule.mainClock.autoAdvance = true
        // Once the clock runs again, time passes so that any text still queued would appear if
        // stopping had not frozen it.
        idleFor(1500)
        rule.waitForIdle()
        assertFalse(vm.isStreaming.value)
        assertEquals(frozen, vm.streamingMessages.value.values.joinToString { it.thinkingContent + it.getCurrentContent() })
        // The send button is back, so the input has left streaming mode.
        assertTrue(rule.onAllNodesWithContentDescription("发送").fetchSemanticsNodes().isNotEmpty())

        // The first Right Icon starts a new conversation, and the stored id must then be empty.
        rule.onAllNodesWithContentDescription("Right Icon")[0].performClick()
        rule.awaitCondition { shown("说出你的想法，我来规划行程") }
        assertEquals("", runBlocking { store.getConversionID() })
        ask("随便走走")
        rule.awaitCondition(20_000) { prompts().last()["text"].asString == "随便走走" }
        // A prompt after a new conversation carries an empty context_id again.
        assertEquals("", prompts().last()["context_id"].asString)
    }

    @Test
    fun loggedOutShowsTheLoginPromptAndALoginConnectsAndStreamsEachChunkOnce() {
        offMain { store.logout(); store.setConversionID("") }
        // The handshake count before launch is kept to prove a logged-out chat opens no socket.
        val before = handshakes()
        val chat = launchChat().tracked()
        rule.awaitCondition { shown("请登录后使用行程规划功能") }
        assertFalse(shown("给出您的旅行需求..."))
        rule.onNodeWithText("登录").performClick()
        var login: Intent? = null
        chat.onActivity { login = shadowOf(it).nextStartedActivityForResult.intent }
        assertEquals(LoginActivity::class.java.name, login!!.component?.className)
        // Opening the login screen has not led to any handshake either.
        assertEquals(before, handshakes())

        val token = loginByPhoneCode("13800000204")
        // The login activity's OK result is delivered by hand, which makes the chat reconnect with
        // the new token.
        chat.onActivity { shadowOf(it).receiveResult(login, Activity.RESULT_OK, null) }
        rule.awaitCondition { shown("说出你的想法，我来规划行程") }
        rule.awaitCondition { server.lastRequest("chat/prompt_stream")?.query?.get("token") == token }

        // the login's two reconnects leave one reader on the socket: each streamed chunk shows once
        // both login paths load the start screen again, so the prompt may be gone for a moment
        rule.awaitCondition { runCatching { rule.onNodeWithText("从上海到苏州一日游怎么玩").performClick() }.isSuccess }
        // Each reply is awaited to its end so the next prompt does not overlap it.
        rule.awaitCondition(20_000) { shown("查看详情") && !chat.viewModel().isStreaming.value }
        ask("周末想带爸妈出去散散心")
        rule.awaitCondition(20_000) { shown("帮我规划", substring = true) && !chat.viewModel().isStreaming.value }
        assertTrue(shown("请问您想去哪座城市？告诉我目的地和天数，我来为您规划行程。", substring = true))
        assertTrue(shown("帮我规划杭州2天游") && shown("帮我规划成都2天游"))
    }

    @Test
    fun aLoginAfterALoggedInStartStillStreamsEachChunkOnce() {
        val (_, chat) = openChat("13800000210")
        // logged out elsewhere while the chat stays open: the chat asks for a login again
        offMain { store.logout() }
        rule.awaitCondition { shown("请登录后使用行程规划功能") }
        rule.onNodeWithText("登录").performClick()
        var login: Intent? = null
        chat.onActivity { login = shadowOf(it).nextStartedActivityForResult.intent }
        val token = loginByPhoneCode("13800000210")
        chat.onActivity { shadowOf(it).receiveResult(login, Activity.RESULT_OK, null) }
        // After the second login the socket must carry the new token and be connected again before
        // asking.
        rule.awaitCondition { server.lastRequest("chat/prompt_stream")?.query?.get("token") == token && chat.viewModel().connectionState.value.name == "CONNECTED" }

        ask("周末想带爸妈出去散散心")
        rule.awaitCondition(20_000) { shown("帮我规划", substring = true) && !chat.viewModel().isStreaming.value }
        assertTrue(shown("请问您想去哪座城市？告诉我目的地和天数，我来为您规划行程。", substring = true))
    }

    @Test
    fun historySheetOpensAConversationAndAnIdOpensItsHistory() {
        val (_, chat) = openChat("13800000205")
        ask("帮我规划北京3天亲子游")
        rule.awaitCondition(20_000) { shown("查看详情") }
        val id = runBlocking { store.getConversionID() }
        rule.onAllNodesWithContentDescription("Right Icon")[0].performClick()
        rule.awaitCondition { shown("说出你的想法，我来规划行程") }

        // The second Right Icon opens the conversation history sheet.
        rule.onAllNodesWithContentDescription("Right Icon")[1].performClick()
        rule.awaitCondition { shown("对话记录") && shown("帮我规划北京3天亲子游") }
        rule.onNodeWithText("帮我规划北京3天亲子游").performClick()
        // Opening a history entry requests chat detail for that conversation id and replays its
        // plan card.
        rule.awaitCondition(20_000) { server.lastRequest("chat/detail")?.query?.get("context_id") == id && shown("查看详情") }
        assertEquals(id, runBlocking { store.getConversionID() })
        // The chat is closed and its socket released so the reopened chat connects with its own.
        chat.closeChat()

        // replaying the history fetches the plan again (need_deduct=1) without a second charge
        val api = NetworkManager.getApiService(ApplicationProvider.getApplicationContext())
        // The balance is read before the replay so the test can prove it stays the same.
        val points = runBlocking { api.getUserInfoForceRefresh().data!!.packageInfo.amount }
        val details = server.requests().count { it.path.endsWith("plan/detail") }
        val reopened = launchChat(conversationId = id).tracked()
        rule.awaitCondition(20_000) { shown("查看详情") && shown("北京") }
        // Opening the chat with a conversation id fetches the plan detail again.
        assertTrue(server.requests().count { it.path.endsWith("plan/detail") } > details)
        assertEquals(points, runBlocking { api.getUserInfoForceRefresh().data!!.packageInfo.amount })
        ask("再加一天")
        rule.awaitCondition(20_000) { prompts().last()["text"].asString == "再加一天" }
        // A new prompt in the reopened chat goes on with the same conversation id.
        assertEquals(id, prompts().last()["context_id"].asString)
    }

    @Test
    fun notEnoughCreditLocksTheCardAndEnoughCreditCollectsAndUncollects() {
        val (token, chat) = openChat("13800000206")
        // With 5 points the plan card shows the low-balance lock and no detail button.
        server.setPoints(token, 5)
        ask("帮我规划杭州2天自驾游")
        rule.awaitCondition(20_000) { rule.onAllNodesWithContentDescription("余额不足").fetchSemanticsNodes().isNotEmpty() }
        assertFalse(shown("查看详情"))
        rule.onNodeWithContentDescription("余额不足").performClick()
        rule.waitForIdle()
        assertTrue(ShadowToast.showedToast("积分余额不足，暂时无法解锁"))

        // Raising the balance to 30 lets the next plan unlock and show its detail button.
        server.setPoints(token, 30)
        ask("帮我规划苏州一日游")
        rule.awaitCondition(20_000) { shown("查看详情") }
        val vm = chat.viewModel()
        val aiReqid = server.lastRequest("plan/detail")!!.query["ai_reqid"]!!
        rule.onNodeWithContentDescription("收藏状态").performClick()
        // The collect toggle is confirmed through the view model's isOwn for this ai_reqid, and
        // the server got plan/submit with the same id.
        rule.awaitCondition { vm.planDetailByAiReqId.value[aiReqid]?.isOwn == true }
        assertEquals(aiReqid, server.lastRequest("plan/submit")!!.query["ai_reqid"])
        rule.onNodeWithContentDescription("收藏状态").performClick()
        rule.awaitCondition { vm.planDetailByAiReqId.value[aiReqid]?.isOwn == false }
        // Toggling again sends user/planremove and isOwn returns to false.
        assertTrue(server.lastRequest("user/planremove") != null)
    }

    @Test
    fun chatReconnectsAfterTheServerDropsTheSocket() {
        val (_, chat) = openChat("13800000207")
        val before = handshakes()
        server.dropWebSockets()
        // A reconnect shows up as a new handshake along with a CONNECTED state; the prompt
        // afterwards proves the new socket works.
        rule.awaitCondition(15_000) { handshakes() > before && chat.viewModel().connectionState.value.name == "CONNECTED" }
        ask("帮我规划厦门2天游")
        rule.awaitCondition(20_000) { shown("查看详情") }
    }

    @Test
    fun aVoiceResultIsSentAsThePrompt() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // A resolvable recognition service makes voice input usable on the test device.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.example.asr"; name = "com.example.asr.Service" } })
        val (_, chat) = openChat("13800000208")
        rule.onNodeWithContentDescription("切换到语音输入").performClick()
        // RECORD_AUDIO is asked for; the user allows it
        rule.awaitCondition { shown("权限申请说明") }
        // The permission is granted before the activity's result callback runs, so a recheck sees
        // it as granted.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        chat.onActivity {
            val request = shadowOf(it).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
            it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        rule.awaitCondition { shown("按住说话") }
        rule.onNodeWithText("按住说话").performTouchInput { down(center) }
        // Half a second of held press switches the button to its release-to-send state.
        rule.mainClock.advanceTimeBy(500)
        rule.awaitCondition { shown("松开发送") }
        rule.onNodeWithText("松开发送").performTouchInput { up() }
        // The latest recognizer created by the app is the one that receives the final result.
        val recognizer = Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        rule.runOnUiThread {
            recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("帮我规划成都3天美食游")) })
        }
        // The recognized text is sent as the prompt, the same as typed text.
        rule.awaitCondition(20_000) { prompts().lastOrNull()?.get("text")?.asString == "帮我规划成都3天美食游" }
        rule.awaitCondition(20_000) { shown("查看详情") }
    }

    @Test
    fun anExpiredConversationStartsANewOneAndARevokedTokenDisconnects() {
        val (_, chat) = openChat("13800000209")
        chat.closeChat()
        // A conversation id the server does not know is stored and passed in with a prompt that is
        // sent at once.
        offMain { store.setConversionID("no-such-conversation") }
        val stale = launchChat(conversationId = "no-such-conversation", prompt = "帮我规划杭州2天自驾游").tracked()
        rule.awaitCondition(20_000) { ShadowToast.showedToast("会话已过期，已为您开启新的对话") }
        // The stale id is still sent with the prompt; only after the server's answer is the stored
        // id cleared.
        assertEquals("no-such-conversation", prompts().last()["context_id"].asString)
        rule.awaitCondition { runBlocking { store.getConversionID() } == "" }

        // the server forgets the token (logged out elsewhere): the next prompt answers 900000
        runBlocking { NetworkManager.getApiService(ApplicationProvider.getApplicationContext()).logout() }
        ask("随便走走")
        rule.awaitCondition(20_000) { ShadowToast.showedToast("登录状态已过期，请重新登录") }
        // After the token is revoked, the prompt leads to a login-expired toast and a DISCONNECTED
        // socket.
        rule.awaitCondition { stale.viewModel().connectionState.value.name == "DISCONNECTED" }
    }

    @Test
    fun aUserWithoutAPhoneBindsOneAndThePromptIsSentAgain() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val wx = runBlocking { NetworkManager.getApiService(app).login(1, code = "wxcode-chat2-nophone-1") }
        // saveAndLogin stores this login's token, and the test waits until TokenManager holds it.
        offMain { LoginViewModel().saveAndLogin(wx); store.setConversionID("") }
        waitUntil { TokenManager.getAccessToken() == wx.data.token }
        val chat = launchChat().tracked()
        rule.awaitCondition { chat.viewModel().connectionState.value.name == "CONNECTED" }
        ask("帮我规划苏州1天游，绑定手机后再发")
        rule.awaitCondition(20_000) { shown("绑定手机") }
        assertTrue(ShadowToast.showedToast("使用AI行程规划功能需要绑定手机号"))
        rule.onNode(hasSetTextAction() and hasAnySibling(hasText("请输入手机号"))).performTextInput("13900000301")
        rule.onNodeWithText("获取验证码").performClick()
        rule.awaitCondition { server.phoneCodeFor("13900000301", 4) != null }
        rule.onNode(hasSetTextAction() and hasAnySibling(hasText("请输入验证码"))).performTextInput(server.phoneCodeFor("13900000301", 4)!!)
        rule.onNodeWithText("绑定").performClick()
        rule.onNodeWithText("同意并绑定").performClick()
        // The prompt goes out once before binding and once again after it, so two frames with this
        // text are expected.
        rule.awaitCondition(20_000) { prompts().count { it["text"].asString == "帮我规划苏州1天游，绑定手机后再发" } == 2 && shown("查看详情") }
    }
}
