package com.evdanex.roadtravel.basiclibrary.image

import android.app.Application
import android.content.ComponentCallbacks2
import android.graphics.Bitmap
import android.util.Base64
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.evdanex.roadtravel.awaitCondition
import com.evdanex.roadtravel.basiclibrary.ComposeHostRule
import com.evdanex.roadtravel.basiclibrary.image.components.AvatarImageWithText
import com.evdanex.roadtravel.basiclibrary.image.components.CircleAvatarImage
import com.evdanex.roadtravel.basiclibrary.image.components.NetworkImage
import coil3.asImage
import coil3.memory.MemoryCache
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Images as the screens show them (NetworkImage on Home and in chat, CircleAvatarImage on the
 * profile), loaded by ImageManager's Coil loader over the app's network client, and the caches the
 * application clears on trim memory. The stand-in server serves no pictures, so a MockWebServer of
 * the test's own serves one PNG. Robolectric's ImageDecoder cannot decode a file from Coil's disk
 * cache, so the test follows an image up to the cache, not onto the screen.
 */
@RunWith(RobolectricTestRunner::class)
class ImageManagerTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val png = Base64.decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==",
        Base64.DEFAULT
    )
    private val images = MockWebServer()
    private val requested = CopyOnWriteArrayList<RecordedRequest>()

    @get:Rule(order = 0)
    val host = ComposeHostRule()

    @get:Rule(order = 1)
    val rule = createComposeRule()

    @Before
    fun start() {
        images.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requested += request
                return MockResponse.Builder().setHeader("Content-Type", "image/png").body(Buffer().write(png)).build()
            }
        }
        images.start()
    }

    @After
    fun stop() = images.close()

    @Test
    fun serverImagesAreFetchedThroughTheAppsClientAndTrimMemoryClearsTheCaches() {
        val banner = images.url("/banner/weekend.png").toString()
        val avatar = images.url("/avatar/u1.png").toString()
        rule.setContent {
            Column {
                NetworkImage(url = banner, contentDescription = "横幅")
                CircleAvatarImage(url = avatar, contentDescription = "头像", size = 48.dp)
                AvatarImageWithText(url = null, name = "路游", contentDescription = null, size = 48.dp)
            }
        }
        val loader = ImageManager.getImageLoader(app)
        val diskCache = loader.diskCache!!
        rule.awaitCondition { listOf(banner, avatar).all { url -> diskCache.openSnapshot(url)?.use { true } ?: false } }
        assertTrue(rule.onAllNodesWithText("路游").fetchSemanticsNodes().isNotEmpty())
        // 缓存里是服务器给的原样字节（图片不被当作文本解码再编码）
        assertArrayEquals(png, diskCache.openSnapshot(banner)!!.use { diskCache.fileSystem.read(it.data) { readByteArray() } })

        // 图片请求走 NetworkManager 的 OkHttp（带上应用的公共参数），字节进了 Coil 的磁盘缓存
        assertEquals(setOf("/banner/weekend.png", "/avatar/u1.png"), requested.map { it.url.encodedPath }.toSet())
        assertTrue(requested.all { it.url.queryParameter("channel") == "android" })
        assertTrue(diskCache.size > 0)

        // 内存紧张：先清内存缓存，到 COMPLETE 时连磁盘缓存一起清
        val memoryCache = loader.memoryCache!!
        memoryCache[MemoryCache.Key(banner)] = MemoryCache.Value(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).asImage())
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        assertEquals(0L, memoryCache.size)
        assertTrue(diskCache.size > 0)
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
        assertEquals(0L, diskCache.size)
    }
}
