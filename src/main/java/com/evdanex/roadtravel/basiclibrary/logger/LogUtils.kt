/*
 * Manages the app's plain log files and crash files on disk: listing, statistics, age-based and
 * full deletion, ZIP export and sharing, plus size formatting and size-capped reading. Log files
 * come from the directory given by LogConfig.FileLog.getLogDir under filesDir and must match
 * roadtravel*.log, while crash files come from filesDir/crashes and must start with crash. Nearly
 * every operation rebuilds those two lists through getLogFiles and getCrashFiles, so results
 * reflect the directories at call time. Sharing depends on export: shareLogFiles first builds a
 * fresh ZIP and then hands a FileProvider URI for it to a chooser.
 */
package com.evdanex.roadtravel.basiclibrary.logger

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import timber.log.Timber

/**
 * 日志工具类
 * 提供日志文件的清理、导出、统计等功能
 */
object LogUtils {

    /**
     * Timestamp for export ZIP names; the pattern uses dashes and underscores only, with no colons
     * or spaces, so the result is usable as a file name.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault())
    /**
     * Must equal the authority of a FileProvider declared for the app, otherwise getUriForFile
     * throws and shareLogFiles only logs the failure.
     */
    private const val LOG_FILE_PROVIDER_AUTHORITY = "com.evdanex.roadtravel.fileprovider"

    /**
     * 获取日志文件统计信息
     */
    fun getLogStatistics(context: Context): LogStatistics {
        val logFiles = getLogFiles(context)
        val crashFiles = getCrashFiles(context)

        val totalLogSize = (logFiles + crashFiles).sumOf { it.length() }
        val totalLogFiles = logFiles.size
        val totalCrashFiles = crashFiles.size

        // Both file sets are searched together; if neither has files, both dates in the result are
        // null.
        val oldestLogFile = (logFiles + crashFiles).minByOrNull { it.lastModified() }
        val newestLogFile = (logFiles + crashFiles).maxByOrNull { it.lastModified() }

        return LogStatistics(
            totalLogFiles = totalLogFiles,
            totalCrashFiles = totalCrashFiles,
            totalLogSize = totalLogSize,
            oldestLogDate = oldestLogFile?.lastModified()?.let { Date(it) },
            newestLogDate = newestLogFile?.lastModified()?.let { Date(it) }
        )
    }

    /**
     * 获取所有日志文件
     */
    fun getLogFiles(context: Context): List<File> {
        val logDir = LogConfig.FileLog.getLogDir(context.filesDir)
        // listFiles returns null when the directory is missing or unreadable, which is mapped to
        // an empty list so callers never see null.
        return logDir.listFiles { _, name ->
            name.startsWith("roadtravel") && name.endsWith(".log")
        }?.toList() ?: emptyList()
    }

    /**
     * 获取所有崩溃文件
     */
    fun getCrashFiles(context: Context): List<File> {
        val crashDir = File(context.filesDir, "crashes")
        return crashDir.listFiles { _, name ->
            name.startsWith("crash")
        }?.toList() ?: emptyList()
    }

    /**
     * 清理所有日志文件
     */
    fun clearAllLogs(context: Context): Boolean {
        return try {
            val logFiles = getLogFiles(context)
            val crashFiles = getCrashFiles(context)

            var success = true
            (logFiles + crashFiles).forEach { file ->
                if (!file.delete()) {
                    Timber.w("删除日志文件失败: ${file.name}")
                    success = false
                }
            }

            if (success) {
                Timber.i("所有日志文件已清理")
            }

            success
        } catch (e: Exception) {
            Timber.e(e, "清理日志文件时发生错误")
            false
        }
    }

    /**
     * 清理指定天数前的日志
     */
    fun clearLogsOlderThan(context: Context, days: Int): Int {
        // Example: days = 7 gives 7 × 86,400,000 = 604,800,000 ms before now; files whose
        // lastModified is strictly older are removed.
        val cutoffTime = System.currentTimeMillis() - (days * 24 * 60 * 60 * 1000L)
        var deletedCount = 0

        getLogFiles(context).forEach { file ->
            if (file.lastModified() < cutoffTime) {
                // Only successful deletions are counted, so the returned number can be lower than
                // the number of expired files.
                if (file.delete()) {
                    deletedCount++
                    Timber.d("删除过期日志文件: ${file.name}")
                }
            }
        }

        getCrashFiles(context).forEach { file ->
            if (file.lastModified() < cutoffTime) {
                if (file.delete()) {
                    deletedCount++
                    Timber.d("删除过期日志文件: ${file.name}")
                }
            }
        }

        Timber.i("清理了 $deletedCount 个过期日志文件")

        return deletedCount
    }

    /**
     * 导出日志文件为ZIP
     */
    fun exportLogsAsZip(context: Context): File? {
        val logFiles = getLogFiles(context)
        val crashFiles = getCrashFiles(context)
        val allFiles = logFiles + crashFiles

        // Returns null without creating the exports directory or an empty archive.
        if (allFiles.isEmpty()) {
            Timber.w("没有日志文件可导出")
            return null
        }

        // 创建导出目录
        val exportDir = File(context.getExternalFilesDir(null), "exports")
        if (!exportDir.exists()) {
            exportDir.mkdirs()
        }

        // 创建ZIP文件
        val zipFile = File(exportDir, "logs_${dateFormat.format(Date())}.zip")

        try {
            ZipOutputStream(FileOutputStream(zipFile)).use { zos ->
                allFiles.forEach { file ->
                    FileInputStream(file).use { fis ->
                        val zipEntry = ZipEntry(file.name)
                        zos.putNextEntry(zipEntry)

                        val buffer = ByteArray(1024)
                        var length: Int
                        // Copies in 1 KB chunks until read returns -1 at end of stream; an empty
                        // file yields an empty entry.
                        while (fis.read(buffer).also { length = it } > 0) {
                            zos.write(buffer, 0, length)
                        }

                        zos.closeEntry()
                    }
                }
            }

            Timber.i("日志文件已导出到: ${zipFile.absolutePath}")

            return zipFile
        } catch (e: IOException) {
            Timber.e(e, "导出日志文件失败")
            return null
        }
    }

    /**
     * 分享日志文件
     */
    fun shareLogFiles(context: Context) {
        val zipFile = exportLogsAsZip(context)

        if (zipFile == null) {
            Timber.w("无法分享日志文件：导出失败")
            return
        }

        try {
            val uri = FileProvider.getUriForFile(
                context,
                LOG_FILE_PROVIDER_AUTHORITY,
                zipFile
            )

            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "application/zip"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, "应用日志文件")
                putExtra(Intent.EXTRA_TEXT, "这是应用的日志文件，包含了运行日志和崩溃信息。")
                // Lets the receiving app read the content URI without any storage permission.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            val chooser = Intent.createChooser(shareIntent, "分享日志文件")
            // Required when context is not an Activity, since starting an activity from another
            // context needs a new task.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            context.startActivity(chooser)

            Timber.i("日志文件分享Intent已启动")

        } catch (e: Exception) {
            Timber.e(e, "分享日志文件失败")
        }
    }

    /**
     * 格式化文件大小
     */
    fun formatFileSize(bytes: Long): String {
        val units = arrayOf("B", "KB", "MB", "GB")
        var size = bytes.toDouble()
        var unitIndex = 0

        // Divides by 1024 until below 1024 or GB is reached, e.g. 1536 → 1.50 KB and 5 TiB →
        // 5120.00 GB; negative or small values stay in B.
        while (size >= 1024 && unitIndex < units.size - 1) {
            size /= 1024
            unitIndex++
        }

        return String.format(Locale.getDefault(), "%.2f %s", size, units[unitIndex])
    }

    /**
     * 获取日志目录大小
     */
    fun getLogDirectorySize(context: Context): Long {
        return (getLogFiles(context) + getCrashFiles(context)).sumOf { it.length() }
    }

    /**
     * 检查日志目录是否存在
     */
    fun isLogDirectoryExists(context: Context): Boolean {
        val logDir = LogConfig.FileLog.getLogDir(context.filesDir)
        val crashDir = File(context.filesDir, "crashes")
        // True when at least one of the two directories exists, not necessarily both.
        return logDir.exists() || crashDir.exists()
    }

    /**
     * 创建日志目录
     */
    fun createLogDirectories(context: Context): Boolean {
        return try {
            val logDir = LogConfig.FileLog.getLogDir(context.filesDir)
            val crashDir = File(context.filesDir, "crashes")

            // Short-circuit means mkdirs runs only for a missing directory; an existing one counts
            // as success.
            val logsCreated = logDir.exists() || logDir.mkdirs()
            val crashesCreated = crashDir.exists() || crashDir.mkdirs()

            logsCreated && crashesCreated
        } catch (e: Exception) {
            Timber.e(e, "创建日志目录失败")
            false
        }
    }

    /**
     * 获取最新的崩溃文件
     */
    fun getLatestCrashFile(context: Context): File? {
        return getCrashFiles(context).maxByOrNull { it.lastModified() }
    }

    /**
     * 读取文件内容（限制大小）
     */
    fun readFileContent(file: File, maxSize: Int = 1024 * 1024): String? {
        return try {
            // Default cap is 1 MiB; a larger file returns a readable notice with its formatted
            // size instead of its contents, and read errors return null.
            if (file.length() > maxSize) {
                "文件过大，无法完整显示（大小: ${formatFileSize(file.length())}）"
            } else {
                file.readText()
            }
        } catch (e: Exception) {
            Timber.e(e, "读取文件内容失败: ${file.name}")
            null
        }
    }

    /**
     * 日志统计信息数据类
     */
    data class LogStatistics(
        val totalLogFiles: Int,
        val totalCrashFiles: Int,
        val totalLogSize: Long,
        val oldestLogDate: Date?,
        val newestLogDate: Date?
    )
}
