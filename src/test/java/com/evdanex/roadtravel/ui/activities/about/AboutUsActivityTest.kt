/*
 * Tests AboutUsActivity's links, log export and cache clearing against the test backend, using an
 * empty compose rule with activities started through launchActivity. nextStarted reads started
 * intents from the activity's shadow inside onActivity. The privacy and agreement links must start
 * WebViewActivity with a title and a URL. The log export must share, through a chooser, a zip that
 * holds every log file. Clearing the cache must show its size, empty it to zero and show the zero
 * size.
 */
package com.evdanex.roadtravel.ui.activities.about

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evdanex.roadtravel.TestBackend
import com.evdanex.roadtravel.awaitCondition
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.logger.LogUtils
import com.evdanex.roadtravel.basiclibrary.navigation.WebViewActivity
import com.evdanex.roadtravel.basiclibrary.network.NetworkManager
import com.evdanex.roadtravel.basiclibrary.network.cache.CacheManager
import com.evdanex.roadtravel.ui.awaitText
import com.evdanex.roadtravel.ui.launchActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
class AboutUsActivityTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            // Reading the server once for the class makes sure the backend exists before any
            // network call.
            TestBackend.server
        }
    }

    @get:Rule
    val rule = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Context>()

    /**
     * The shadow removes each intent it returns, so consecutive calls step through started
     * activities in order; the result is null when none is left.
     */
    private fun ActivityScenario<AboutUsActivity>.nextStarted(): Intent? {
        var intent: Intent? = null
        // onActivity runs the block on the main thread, and intent is assigned there before it is
        // returned.
        onActivity { intent = shadowOf(it).nextStartedActivity }
        return intent
    }

    @Test
    fun privacyAndAgreementOpenInTheWebView() {
        val scenario = launchActivity<AboutUsActivity>()
        rule.awaitText("关于我们")
        rule.onNodeWithText("隐私政策").performClick()
        rule.waitForIdle()
        scenario.nextStarted()!!.let {
            assertEquals(WebViewActivity::class.java.name, it.component!!.className)
            assertEquals("隐私政策", it.getStringExtra("title"))
            // Only the end of the URL is checked, so the host part of the address may vary.
            assertTrue(it.getStringExtra("url")!!.endsWith("privacy-policy.html"))
        }
        rule.onNodeWithText("用户协议").performClick()
        rule.waitForIdle()
        scenario.nextStarted()!!.let {
            assertEquals(WebViewActivity::class.java.name, it.component!!.className)
            assertEquals("用户协议", it.getStringExtra("title"))
            assertTrue(it.getStringExtra("url")!!.endsWith("service.html"))
        }
    }

    @Test
    fun exportedLogsAreSharedAsAZipThroughTheFileProvider() {
        LogManager.i("AboutUsActivityTest", "写一行日志")
        // Writing the log line may finish later, so the test waits until at least one log file
        // exists before exporting.
        rule.awaitCondition { LogUtils.getLogFiles(app).isNotEmpty() }
        val scenario = launchActivity<AboutUsActivity>()
        rule.awaitText("导出日志")
        rule.onNodeWithText("导出日志").performClick()
        rule.waitForIdle()
        val chooser = scenario.nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/zip", send.type)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared URI must come from the app's FileProvider authority rather than a file path.
        assertEquals("com.evdanex.roadtravel.fileprovider", uri.authority)
        // The zip is found again from the URI's last path segment, inside the exports directory
        // under external files.
        val zipFile = File(File(app.getExternalFilesDir(null), "exports"), uri.lastPathSegment!!)
        val names = ZipInputStream(zipFile.inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.map { it.name }.toList()
        }
        // containsAll lets the zip hold extra entries, but every current log file must be in it.
        assertTrue(names.containsAll(LogUtils.getLogFiles(app).map { it.name }))
    }

    @Test
    fun clearingTheCacheShowsItsSizeAndFreesIt() {
        // 一次 GET 让网络缓存有内容
        runBlocking { NetworkManager.getApiService(app).getPlanDetail(planId = 102) }
        val size = CacheManager.getCacheSize(app)
        assertTrue(size > 0)
        launchActivity<AboutUsActivity>()
        // The screen shows the size formatted with the same formatter, so the texts match exactly.
        rule.awaitText(CacheManager.formatCacheSize(size))
        rule.onNodeWithText("清除缓存").performClick()
        rule.awaitCondition { ShadowToast.getTextOfLatestToast()?.startsWith("缓存清除成功") == true }
        assertEquals(0L, CacheManager.getCacheSize(app))
        // The shown size is expected to fall to the formatted zero after clearing.
        rule.awaitText(CacheManager.formatCacheSize(0))
    }
}
