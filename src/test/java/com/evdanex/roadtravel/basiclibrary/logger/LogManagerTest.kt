package com.evdanex.roadtravel.basiclibrary.logger

import androidx.test.core.app.ApplicationProvider
import android.app.Application
import android.content.Context
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LogManagerTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() = LogManager.cleanup()

    @Test
    fun messagesReachTheDailyLogFile() {
        LogManager.init(context, isDebug = false)
        LogManager.w("警告：%s", "写入文件")

        val logDir = LogConfig.FileLog.getLogDir(context.filesDir)
        val deadline = System.currentTimeMillis() + 5_000
        var text = ""
        while (System.currentTimeMillis() < deadline && !text.contains("警告：写入文件")) {
            Thread.sleep(50)
            text = logDir.listFiles().orEmpty().filter(File::isFile).joinToString("\n") { it.readText() }
        }
        assertTrue("log files: $text", text.contains("警告：写入文件"))
    }
}
