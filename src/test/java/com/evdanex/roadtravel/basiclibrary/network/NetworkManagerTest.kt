/*
 * Drives the app's Retrofit and OkHttp stack against TestBackend while MainActivity runs under
 * Robolectric, and checks what the server recorded rather than what the client reports. Each test
 * first passes the privacy agreement through agree(), which waits for the front/init request. Most
 * tests then register a fresh account through logIn(), whose token TokenManager keeps for outgoing
 * requests. TestBackend.server is one object for every test, so checks read the latest request of
 * a path or count requests against a number taken just before. failNext arms a failure for the
 * next call to a path.
 */
package com.evdanex.roadtravel.basiclibrary.network

import com.evdanex.roadtravel.offMain
import com.evdanex.roadtravel.agreeToPrivacy
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.evdanex.roadtravel.TestBackend
import com.evdanex.roadtravel.awaitCondition
import com.evdanex.roadtravel.basiclibrary.auth.TokenManager
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreManager
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository
import com.evdanex.roadtravel.basiclibrary.datastore.model.CommonPreferenceKeys
import com.evdanex.roadtravel.basiclibrary.network.interceptors.LoginStatusHandler
import com.evdanex.roadtravel.basiclibrary.payment.repository.PaymentRepository
import com.evdanex.roadtravel.common.events.AppEvent
import com.evdanex.roadtravel.common.events.AppEventBus
import com.evdanex.roadtravel.ui.activities.login.LoginActivity
import com.evdanex.roadtravel.ui.activities.main.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class NetworkManagerTest {

    companion object {
        /**
         * Only reads TestBackend.server, so whatever its first access does happens before the
         * activity rule launches MainActivity for the first test.
         */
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
     * A getter, so each use asks NetworkManager again: after a client rebuild it hands out the new
     * service, while a service saved earlier stays the old one.
     */
    private val api get() = NetworkManager.getApiService(rule.activity)

    private fun agree() {
        // Returns early when the agreement is already stored. Otherwise it agrees through the UI
        // and blocks until the backend has recorded front/init.
        if (runBlocking { DataStoreRepository.getInstance().isPrivacyPolicyAgreed() }) return
        rule.agreeToPrivacy()
        rule.awaitCondition { server.lastRequest("front/init") != null }
    }

    /** Registers a new account and keeps its token the way the login screen does. */
    private fun logIn(): Pair<String, String> = api.let { api -> offMain {
        // System.nanoTime() keeps each username distinct, so register does not collide with an
        // account left by an earlier test on the same backend.
        val name = "net${System.nanoTime()}"
        val token = api.register(username = name, password = "secret1").getDataOrThrow().token
        TokenManager.saveTokens(token, null, 7200)
        name to token
    } }

    @Test
    fun requestsCarryTheTokenAndTheCommonParameters() {
        agree()
        // The init request from agree() must already carry channel "android", a non-empty
        // app_version and all three location parameters.
        val init = server.lastRequest("front/init")!!
        assertEquals("android", init.query["channel"])
        assertTrue(init.query["app_version"]!!.isNotEmpty())
        listOf("zone_id", "lat", "lng").forEach { assertTrue(it, init.query[it]!!.isNotEmpty()) }

        val (name, token) = logIn()
        val api = api
        offMain {
            // Stores a city selection first. The next request must send it as text: 12 becomes
            // zone_id "12" and 30.25 becomes lat "30.25".
            DataStoreManager.setValue(CommonPreferenceKeys.SELECTED_CITY_ID, 12)
            DataStoreManager.setValue(CommonPreferenceKeys.SELECTED_CITY_LAT, 30.25)
            DataStoreManager.setValue(CommonPreferenceKeys.SELECTED_CITY_LNG, 120.16)
            assertEquals(0, api.getUserInfo().code)
        }
        val center = server.lastRequest("front/user/center")!!
        assertEquals(token, center.header("token"))
        assertEquals("12", center.query["zone_id"])
        assertEquals("30.25", center.query["lat"])
        assertEquals("120.16", center.query["lng"])

        // The login request gets channel and app_version but none of zone_id, lat or lng, so the
        // location parameters are left off that path.
        runBlocking { api.login(method = 2, username = name, password = "secret1") }
        val login = server.lastRequest("front/login")!!
        assertEquals("android", login.query["channel"])
        assertTrue(login.query.containsKey("app_version"))
        listOf("zone_id", "lat", "lng").forEach { assertFalse(it, login.query.containsKey(it)) }

        // the X-Cache-* headers give the request its own cache control
        val client = NetworkManager.getRetrofitInstance(rule.activity).getOkHttpClient()
        // The nanoTime query makes the URL new, so no stored answer can satisfy cache_first and
        // the request reaches the server. close() releases the response.
        offMain { client.newCall(okhttp3.Request.Builder().url("${server.baseUrl}api/v1/front/index?n=${System.nanoTime()}")
            .header("X-Cache-Strategy", "cache_first").header("X-Cache-Max-Stale", "60").build()).execute().close() }
        // The two X-Cache-* headers turn into one Cache-Control header: a max stale of 60 gives
        // "max-stale=60".
        assertEquals("max-stale=60", server.lastRequest("front/index")!!.header("Cache-Control"))
    }

    @Test
    fun businessCodesAnd401ReachTheirHandlers() {
        agree()
        // 900000: tokens cleared, LoginActivity opened (a redirect of an earlier test may still hold the flag)
        LoginStatusHandler(rule.activity).resetNavigationState()
        logIn()
        offMain { TokenManager.clearTokens() }
        val app = shadowOf(rule.activity.application)
        // Drains every activity start recorded so far, so the search below only sees starts caused
        // by the 900000 answer.
        while (app.nextStartedActivity != null) Unit
        // With the tokens cleared, the request goes out without a token, and the test expects
        // business code 900000 in the body rather than an exception.
        assertEquals(900000, runBlocking { api.getChatList() }.code)
        // Each poll drains the queue of started activities, so the condition holds once any
        // LoginActivity start has appeared.
        rule.awaitCondition {
            generateSequence { app.nextStartedActivity }.any { it.component?.className == LoginActivity::class.java.name }
        }

        // 900022: a WeChat user without a phone, the bind-phone event goes out on AppEventBus
        val wx = runBlocking { api.login(method = 1, code = "wxcode-o${"ab".repeat(16)}-0123456789abcdef") }
        // Saves the token of the WeChat login so the next request is made as that user.
        offMain { TokenManager.saveTokens(wx.data.token, null, 7200) }
        val service = api
        // The subscriber starts with async before the request, and the 200 ms sleep gives it time
        // to subscribe, so an event emitted while the answer is handled is not missed. withTimeout
        // fails the test if none comes within 10 s.
        val event = runBlocking(Dispatchers.IO) {
            val waiting = async { withTimeout(10_000) { AppEventBus.events.first { it is AppEvent.ShowBindPhoneDialog } } }
            Thread.sleep(200)
            assertEquals(900022, service.getChatList().code)
            waiting.await()
        }
        assertTrue(event is AppEvent.ShowBindPhoneDialog)

        // HTTP 401: tokens cleared
        logIn()
        server.failNext("front/user/center", 401)
        // A 401 surfaces as Retrofit's HttpException instead of a parsed body. The cast fails the
        // test if anything else, or nothing, is thrown.
        assertEquals(401, runCatching { runBlocking { api.getUserInfo() } }.exceptionOrNull().let { (it as HttpException).code() })
        // The access token reads as an empty string after the 401.
        assertEquals("", TokenManager.getAccessToken())
    }

    @Test
    fun retriesA503ButNotA404() {
        agree()
        // Counts before arming the failure, because earlier requests to front/index are already in
        // the log.
        val before = server.requests().count { it.path.endsWith("front/index") }
        server.failNext("front/index", 503)
        // Code 0 despite the 503 means the call was retried, so the count must grow by exactly 2:
        // the failed attempt and the retry.
        assertEquals(0, runBlocking { api.getHomeIndex() }.code)
        assertEquals(before + 2, server.requests().count { it.path.endsWith("front/index") })

        val citiesBefore = server.requests().count { it.path.endsWith("front/cities") }
        server.failNext("front/cities", 404)
        val failed = runCatching { runBlocking { api.getCities() } }.exceptionOrNull()
        assertEquals(404, (failed as HttpException).code())
        // A 404 is thrown at once, so only one request reaches the server.
        assertEquals(citiesBefore + 1, server.requests().count { it.path.endsWith("front/cities") })
    }

    @Test
    fun aRebuiltClientKeepsTheTokenHeaderAndServicesHandedOutBeforeKeepWorking() {
        agree()
        val (_, token) = logIn()
        // Holds the service handed out before the rebuild.
        val kept = api
        // the app rebuilds the client at start (RoadTravelApplication.configureNetworkProxy)
        NetworkManager.enableDirectConnection(rule.activity)
        // the payment repository is the first to ask for the new instance, without a token provider
        PaymentRepository.getInstance().init(rule.activity)
        // api now returns the rebuilt service, which must still send the token saved before the
        // rebuild.
        assertEquals(0, runBlocking { api.getUserInfo() }.code)
        assertEquals(token, server.lastRequest("front/user/center")!!.header("token"))
        // The service handed out before the rebuild keeps working after it.
        assertEquals(0, runBlocking { kept.getHomeIndex() }.code)
        // The rebuilt client still targets the backend's base URL.
        assertEquals(server.baseUrl, NetworkManager.getStatus().baseUrl)
    }
}
