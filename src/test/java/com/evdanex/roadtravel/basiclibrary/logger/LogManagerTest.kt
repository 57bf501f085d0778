/*
 * Exercises the logging the app plants at startup through LogManagerInitializer. That covers the
 * daily file under filesDir/logs, crash files from the uncaught-exception handler and error calls,
 * and the LogUtils statistics, export and clear calls. Writes reach the files asynchronously, so
 * each check first polls with awaitLogged until the expected text appears in the concatenated log
 * files. The @After step restores the two global settings the tests change, the default time zone
 * and the log level, so later tests in the JVM are unaffected.
 */
package com.evdanex.roadtravel.basiclibrary.logger

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.evdanex.roadtravel.basiclibrary.awaitMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.TimeZone
import java.util.zip.ZipInputStream

/**
 * Logging with the app as it starts (its startup LogManagerInitializer plants the trees): the daily file under
 * filesDir/logs, the crash file written by the uncaught-exception handler, and LogUtils as the app
 * and the About page call it (statistics, export shared through the FileProvider, clear).
 */
@RunWith(RobolectricTestRunner::class)
class LogManagerTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * This is captured when the test instance is created, before any test moves the process-wide
     * default.
     */
    private val defaultZone = TimeZone.getDefault()

    @After
    fun restore() {
        TimeZone.setDefault(defaultZone)
        // The log level is global, so it is reset to the non-debug default after each test.
        LogManager.setLogLevel(LogConfig.getDefaultLogLevel(false))
    }

    private fun logText(): String =
        LogUtils.getLogFiles(app).joinToString("\n") { it.readText() }

    /**
     * Runs the main looper until any log file contains the text, because file writing does not
     * finish with the log call.
     */
    private fun awaitLogged(text: String) = awaitMain { logText().contains(text) }

    @Test
    fun dailyFileCrashFileStatisticsExportAndClear() {
        LogManager.w("警告：%s", "写入文件")
        awaitLogged("警告：写入文件")
        val logFile = LogUtils.getLogFiles(app).single()
        // Exactly one file exists, and it carries the name generated for the current date.
        assertEquals(LogConfig.FileLog.generateLogFileName(), logFile.name)

        val crash = Thread { throw IllegalStateException("后台线程崩溃") }
        crash.start()
        // join ensures the handler has run for the uncaught exception before the crash file is
        // looked up.
        crash.join()
        val crashFile = LogUtils.getCrashFiles(app).single { it.name.startsWith("crash_fatal_") }
        assertTrue(crashFile.readText().contains("后台线程崩溃"))

        val stats = LogUtils.getLogStatistics(app)
        assertEquals(1, stats.totalLogFiles)
        // The value is at least one rather than exactly one, because error logs can also produce
        // crash_error_ files.
        assertTrue(stats.totalCrashFiles >= 1)
        assertEquals(LogUtils.getLogDirectorySize(app), stats.totalLogSize)

        // 关于页“导出日志”：打包到 exports，经 FileProvider 分享
        LogUtils.shareLogFiles(app)
        // The share goes through a chooser, whose EXTRA_INTENT holds the actual send intent.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val uri = shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.evdanex.roadtravel.fileprovider", uri.authority)
        // The zip is located in external files/exports by the URI's last path segment.
        val zip = File(File(app.getExternalFilesDir(null), "exports"), uri.lastPathSegment!!)
        // generateSequence stops at the first null entry, which collects every entry name.
        val entries = ZipInputStream(zip.inputStream()).use { z -> generateSequence { z.nextEntry?.name }.toList() }
        assertTrue("zip: $entries", entries.contains(logFile.name) && entries.contains(crashFile.name))

        // 清理后只可能有清理本身随后写下的新日志
        assertTrue(LogUtils.clearAllLogs(app))
        assertTrue(LogUtils.getCrashFiles(app).isEmpty())
        // Clearing may itself log, so the check is only that the old text is gone, not that no log
        // file exists.
        assertFalse(logText().contains("警告：写入文件"))
    }

    @Test
    fun aNewDayWritesANewFile() {
        // 同一时刻 UTC-12 与 UTC+14 的日期必然不同
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"))
        // The name depends on the default time zone, so switching zones changes the day in the
        // name.
        val dayOne = LogConfig.FileLog.generateLogFileName()
        LogManager.w("前一天：%s", "日志")
        awaitLogged("前一天：日志")
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"))
        val dayTwo = LogConfig.FileLog.generateLogFileName()
        LogManager.w("第二天：%s", "日志")
        awaitLogged("第二天：日志")

        assertNotEquals(dayOne, dayTwo)
        val files = LogUtils.getLogFiles(app).associate { it.name to it.readText() }
        assertTrue(files.getValue(dayOne).contains("前一天：日志") && !files.getValue(dayOne).contains("第二天：日志"))
        assertTrue(files.getValue(dayTwo).contains("第二天：日志") && !files.getValue(dayTwo).contains("前一天：日志"))
    }

    @Test
    fun levelsGateEveryFormAndErrorsKeepTheirStackTrace() {
        // At WARN, info lines are dropped while warnings and errors are kept.
        LogManager.setLogLevel(LogConfig.LogLevel.WARN)
        LogManager.i("单参数信息")
        LogManager.w("单参数警告")
        LogManager.e("DataStoreManager", "读取失败", IllegalStateException("磁盘已满"))
        LogManager.e("DataStoreManager", "写入失败", IllegalStateException("磁盘仍满"))
        awaitLogged("磁盘仍满")

        val text = logText()
        assertTrue(text.contains("单参数警告"))
        assertFalse(text.contains("单参数信息"))
        // The tag and message are written joined by one space.
        assertTrue(text.contains("DataStoreManager 读取失败"))
        assertTrue(text.contains("java.lang.IllegalStateException: 磁盘已满"))
        // The error's stack trace must reach the file, including frames from this test class.
        assertTrue(text.contains("at com.evdanex.roadtravel.basiclibrary.logger.LogManagerTest"))
        // 同一秒内的两条错误都留在崩溃记录里
        val crashText = LogUtils.getCrashFiles(app).filter { it.name.startsWith("crash_error_") }.joinToString("\n") { it.readText() }
        assertTrue(crashText.contains("磁盘已满") && crashText.contains("磁盘仍满"))
    }
}
