/*
 * Exercises WebSocketClient instances that NetworkManager's WebSocketManager creates under the
 * name "test", against the backend's chat stream endpoint. Tests log in by phone code so the
 * handshake carries a token. They then watch stateFlow, messageFlow and state listeners while the
 * backend counts handshakes, records frames, and fails or drops connections on demand. tearDown
 * removes the named client and cancels the collecting scope, so each test builds its own client.
 */
package com.evdanex.roadtravel.basiclibrary.network.websocket

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.evdanex.roadtravel.TestBackend
import com.evdanex.roadtravel.basiclibrary.auth.TokenManager
import com.evdanex.roadtravel.basiclibrary.datastore.core.DataStoreRepository
import com.evdanex.roadtravel.basiclibrary.network.NetworkManager
import com.evdanex.roadtravel.ui.activities.aichat.loginByPhoneCode
import com.evdanex.roadtravel.ui.activities.aichat.waitUntil
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebSocketClientTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            TestBackend.server
        }
    }

    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val server get() = TestBackend.server
    private val scope = CoroutineScope(Dispatchers.IO)
    private val url get() = server.baseUrl.replace("http://", "ws://") + "api/v1/front/chat/prompt_stream"

    @After
    fun tearDown() {
        NetworkManager.getWebSocketManager(app).removeClient("test")
        scope.cancel()
    }

    /**
     * Each handshake is an HTTP request in the server log, so this counts connection attempts.
     */
    private fun handshakes() = server.requests().count { it.path.endsWith("chat/prompt_stream") }

    private fun client(config: WebSocketConfig): WebSocketClient =
        NetworkManager.getWebSocketManager(app).createClient("test", config)

    @Test
    fun connectsWithTokenPassesMessagesSwallowsHeartbeatAndClosesForGood() {
        val token = loginByPhoneCode("13800000101")
        val client = client(WebSocketConfig(url, heartbeatConfig = HeartbeatConfig(interval = 300, timeout = 100)))
        val received = CopyOnWriteArrayList<String>()
        // Collecting starts before connect(), so no early message is missed.
        scope.launch { client.messageFlow.collect { received += it } }
        client.connect()
        waitUntil { client.stateFlow.value == WebSocketState.CONNECTED }
        // The handshake request carries the same token the login returned.
        assertEquals(token, server.lastRequest("chat/prompt_stream")!!.header("token"))

        // the heartbeat goes out and its "pong" never reaches messageFlow
        waitUntil { server.webSocketFrames.count { it == "ping" } >= 2 }
        assertTrue(client.sendMessage("""{"text":""}"""))
        // Waits for the reply to the empty text, then another 300 ms so a stray "pong" would have
        // time to arrive. The list must hold only the error message.
        waitUntil { received.isNotEmpty() }
        Thread.sleep(300)
        assertEquals(listOf("内容不能为空"), received.map { com.google.gson.JsonParser.parseString(it).asJsonObject["msg"].asString })

        val before = handshakes()
        client.close()
        assertEquals(WebSocketState.DISCONNECTED, client.currentState)
        // 1.5 s without a new handshake shows that close() is final and no reconnect follows it.
        Thread.sleep(1500)
        assertEquals(before, handshakes())
        assertFalse(client.sendMessage("ping"))
    }

    @Test
    fun aMessagesDataObjectComesOutWholeAsTextOrTyped() {
        val message = """{"code":0,"data":{"event":"message","answer":"你好"}}"""
        // The data object is passed out whole: read as a string it is the JSON text of data, and
        // read typed it is parsed into a map.
        assertEquals("""{"event":"message","answer":"你好"}""", runBlocking { flowOf(message).extractMessageData<String>().first() })
        assertEquals("你好", runBlocking { flowOf(message).extractMessageData<Map<String, String>>().first() }["answer"])
    }

    @Test
    fun serverDropReconnectsWithGrowingBackOff() {
        loginByPhoneCode("13800000102")
        // jitterFactor 0.0 makes the waits exact lower bounds, and maxRetryCount 5 leaves room for
        // the two failed handshakes.
        val client = client(WebSocketConfig(url, reconnectConfig = ReconnectConfig(maxRetryCount = 5, initialDelay = 300, jitterFactor = 0.0)))
        val connectingAt = CopyOnWriteArrayList<Long>()
        client.addStateListener(object : WebSocketStateListener {
            override fun onStateChanged(oldState: WebSocketState, newState: WebSocketState) {
                // Records when each attempt begins, including the first connect.
                if (newState == WebSocketState.CONNECTING) connectingAt += System.currentTimeMillis()
            }
        })
        client.connect()
        waitUntil { client.isConnected() }

        // the server goes away; the next two handshakes fail, the third opens
        server.failNext("chat/prompt_stream", 403, times = 2)
        val before = handshakes()
        server.dropWebSockets()
        // Expects three handshakes: the two answered 403 and the one that opens.
        waitUntil(15_000) { handshakes() == before + 3 && client.isConnected() }
        // The last two gaps fit a wait that doubles from 300 ms: at least 600 ms before the second
        // retry and 1200 ms before the third.
        val gaps = connectingAt.zipWithNext { a, b -> b - a }.takeLast(2)
        assertTrue("back-off gaps $gaps", gaps[0] >= 600 && gaps[1] >= 1200)
        assertTrue(client.sendMessage("ping"))
    }

    @Test
    fun handshakeAnswered401ClearsTokens() {
        loginByPhoneCode("13800000103")
        server.failNext("chat/prompt_stream", 401)
        // With auto reconnect off, the rejected handshake leaves the client in ERROR instead of
        // retrying.
        val client = client(WebSocketConfig(url, enableAutoReconnect = false))
        client.connect()
        // Both the WeChat token in DataStore and TokenManager's access token must be emptied.
        waitUntil { runBlocking { DataStoreRepository.getInstance().getWeChatAccessToken().isEmpty() } && TokenManager.getAccessToken().isEmpty() }
        assertEquals(WebSocketState.ERROR, client.currentState)
    }
}
