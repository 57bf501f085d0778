/*
 * Fills the response cache with real answers, stops the backend, and then checks which requests
 * are still answered from storage. Home index and plan answers come back with the X-From-Cache
 * marker, a toast and a StaleFallbackNotifier callback. Payment and login requests fail, and after
 * CacheManager.clearAllCache nothing is served. Every step after shutdown() relies on the server
 * staying down, so the order of the steps matters.
 */
package com.evdanex.roadtravel.basiclibrary.network.cache

import com.evdanex.roadtravel.offMain
import com.evdanex.roadtravel.agreeToPrivacy
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.evdanex.roadtravel.TestBackend
import com.evdanex.roadtravel.awaitCondition
import com.evdanex.roadtravel.basiclibrary.auth.TokenManager
import com.evdanex.roadtravel.basiclibrary.network.NetworkManager
import com.evdanex.roadtravel.basiclibrary.network.config.NetworkConfig
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentRequest
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentType
import com.evdanex.roadtravel.basiclibrary.payment.repository.PaymentRepository
import com.evdanex.roadtravel.ui.activities.main.MainActivity
import java.math.BigDecimal
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The stand-in server is shut down here, so this class holds the one test that needs it gone. */
@RunWith(RobolectricTestRunner::class)
class ResponseCacheInterceptorTest {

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
    fun storedAnswersAreServedOnceTheServerStopsExceptForPaymentAndAfterClearing() {
        val server = TestBackend.server
        val context = rule.activity
        val base = server.baseUrl
        rule.agreeToPrivacy()
        rule.awaitCondition { server.lastRequest("front/init") != null }
        // Waits until the network config disallows stale fallback for a payment URL, so that rule
        // is in force before anything is cached.
        rule.awaitCondition { !NetworkConfig.isStaleFallbackAllowedFor("${base}payment/orders/x") }

        val api = NetworkManager.getApiService(context)
        val name = "off${System.nanoTime()}"
        // Registers and logs in while the server is up, so a login answer exists that the offline
        // check below must not serve.
        offMain {
            TokenManager.saveTokens(api.register(username = name, password = "secret1").getDataOrThrow().token, null, 7200)
            api.login(2, username = name, password = "secret1")
        }
        val index = runBlocking { api.getHomeIndex() }
        val plans = runBlocking { api.getPlans("周末游") }
        val orderId = "OF${System.nanoTime()}"
        // Creates an order and reads its status, so a payment answer has gone through the client
        // before the shutdown.
        val payments = PaymentRepository.getInstance().apply { init(context) }
        runBlocking {
            payments.createPaymentOrder(PaymentType.ALIPAY, PaymentRequest(orderId, BigDecimal("1.00"), "离线")).getOrThrow()
            payments.getPaymentOrderStatus(orderId).getOrThrow()
        }
        // At least one answer was written to disk before the server goes away.
        assertTrue(CacheManager.getCacheSize(context) > 0)

        // A thread-safe list, since the notifier may call the listener from a network thread.
        val hits = CopyOnWriteArrayList<String>()
        StaleFallbackNotifier.register(object : StaleFallbackNotifier.Listener {
            override fun onCacheHit(url: String) { hits += url }
        })
        server.shutdown()

        // exact URL: the stored body, marked, with the toast and the notifier
        assertEquals(index.data!!.hotTags, runBlocking { api.getHomeIndex() }.data!!.hotTags)
        rule.awaitCondition { ShadowToast.getTextOfLatestToast() == "当前无网络，正在显示离线数据" }
        assertTrue(hits.any { it.contains("api/v1/front/index") })
        // A raw OkHttp call on the same URL shows the marker header that comes with a stored
        // answer. close() releases the body.
        val raw = NetworkManager.getRetrofitInstance(context).getOkHttpClient()
            .newCall(Request.Builder().url("${base}api/v1/front/index").build()).execute()
        assertEquals("1", raw.header("X-From-Cache"))
        raw.close()

        // another query on the same path: the stored answer of that path
        assertEquals(plans.data!!.title, runBlocking { api.getPlans("美食之旅") }.data!!.title)

        // payment and login answers are never stored or served
        assertTrue(runBlocking { payments.getPaymentOrderStatus(orderId) }.isFailure)
        assertTrue(runCatching { runBlocking { api.login(2, username = name, password = "secret1") } }.isFailure)

        // cleared: nothing left to fall back on
        assertTrue(CacheManager.clearAllCache(context))
        assertEquals(0L, CacheManager.getCacheSize(context))
        // With the cache empty, the same call that worked offline now fails.
        assertTrue(runCatching { runBlocking { api.getHomeIndex() } }.isFailure)
    }
}
