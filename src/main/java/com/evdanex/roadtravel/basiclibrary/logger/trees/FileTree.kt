/*
 * Timber tree that appends each entry as a formatted line to a file in the LogConfig.FileLog
 * directory. Depending on LogConfig.Performance.enableAsyncLogging, it writes on the calling
 * thread or hands entries to an unbounded queue drained by one daemon thread. The constructor
 * resolves the directory and starts the writer only if async logging is on at that moment. It then
 * prunes old files. cleanup stops the writer by interrupting it, and entries still in the queue
 * are not written.
 */
package com.evdanex.roadtravel.basiclibrary.logger.trees

import android.content.Context
import android.util.Log

import com.evdanex.roadtravel.basiclibrary.logger.LogConfig

import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue

import timber.log.Timber

/**
 * 文件日志写入树
 * 可选异步写入，避免阻塞调用线程
 */
class FileTree(private val context: Context) : Timber.Tree() {

    private val logDir: File
    /**
     * Formatting is wrapped in synchronized because SimpleDateFormat is not thread-safe and
     * synchronous writes run on callers' threads.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())

    // 异步写入使用的日志队列
    private val logQueue = LinkedBlockingQueue<LogEntry>()
    private val executor: ExecutorService

    private data class LogEntry(
        val timestamp: Long,
        val priority: Int,
        val tag: String?,
        val message: String,
        val throwable: Throwable?
    )

    init {
        logDir = LogConfig.FileLog.getLogDir(context.filesDir)
        executor = Executors.newSingleThreadExecutor { r ->
            Thread(r, "FileLogWriter").apply { isDaemon = true }
        }

        // 启动异步写入任务
        if (LogConfig.Performance.enableAsyncLogging) {
            executor.execute(LogWriterRunnable())
        }

        // 清理旧日志文件
        cleanupOldLogFiles()
    }

    /**
     * Checked per call, so switching file logging off stops new entries, but entries already
     * queued are still written.
     */
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (!LogConfig.FileLog.isEnabled) return

        val entry = LogEntry(
            timestamp = System.currentTimeMillis(),
            priority = priority,
            tag = tag,
            message = message,
            throwable = t
        )

        if (!LogConfig.Performance.enableAsyncLogging) {
            // 同步写入
            writeLogToFile(entry)
        } else {
            // 异步写入队列
            if (!logQueue.offer(entry)) {
                // The queue has no capacity bound, so offer fails only once Integer.MAX_VALUE
                // entries are waiting.
                System.err.println("日志队列已满，丢弃日志: $message")
            }
        }
    }

    private inner class LogWriterRunnable : Runnable {
        override fun run() {
            // take blocks until an entry arrives. The interrupt from shutdownNow arrives as
            // InterruptedException, and the loop restores the flag and exits. Any other exception
            // is printed and draining goes on.
            while (!Thread.currentThread().isInterrupted) {
                try {
                    val entry = logQueue.take() // 阻塞等待
                    writeLogToFile(entry)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    break
                } catch (e: Exception) {
                    System.err.println("FileTree写入日志失败: ${e.message}")
                }
            }
        }
    }

    private fun writeLogToFile(entry: LogEntry) {
        try {
            val logFile = getCurrentLogFile()
            val formattedMessage = formatLogMessage(entry)

            // The file is opened in append mode and closed again for every entry, so no writer
            // stays open between entries.
            FileWriter(logFile, true).use { writer ->
                writer.write(formattedMessage)
                writer.write("\n")
                writer.flush()
            }

            // 文件过大时清理旧日志文件
            checkAndRotateLogFile(logFile)

        } catch (e: IOException) {
            System.err.println("写入日志文件失败: ${e.message}")
        }
    }

    private fun formatLogMessage(entry: LogEntry): String {
        val timestamp = synchronized(dateFormat) { dateFormat.format(Date(entry.timestamp)) }
        val level = getPriorityString(entry.priority)
        val tagName = entry.tag ?: "Unknown"
        // This is the formatting thread's name: the caller in synchronous mode, but FileLogWriter
        // in asynchronous mode.
        val threadName = Thread.currentThread().name

        return StringBuilder().apply {
            append("$timestamp $level/$tagName [$threadName] ${entry.message}")
            entry.throwable?.let { throwable ->
                append("\n")
                append(Log.getStackTraceString(throwable))
            }
        }.toString()
    }

    private fun getPriorityString(priority: Int): String {
        return when (priority) {
            Log.VERBOSE -> "V"
            Log.DEBUG -> "D"
            Log.INFO -> "I"
            Log.WARN -> "W"
            Log.ERROR -> "E"
            Log.ASSERT -> "A"
            else -> "U"
        }
    }

    private fun getCurrentLogFile(): File {
        // The name is regenerated on each write, so the target file changes whenever
        // generateLogFileName returns a new name.
        val fileName = LogConfig.FileLog.generateLogFileName()
        return File(logDir, fileName)
    }

    private fun checkAndRotateLogFile(logFile: File) {
        // Above 10 MiB (10,485,760 bytes) this only prunes older files; it does not split or
        // truncate this file.
        if (logFile.length() > 10 * 1024 * 1024) {
            cleanupOldLogFiles()
        }
    }

    private fun cleanupOldLogFiles() {
        try {
            // listFiles gives null when the directory is missing or unreadable, and then nothing
            // is pruned.
            val files = logDir.listFiles { _, name ->
                name.startsWith("roadtravel") && name.endsWith(".log")
            } ?: return

            // Keeps the 7 most recently modified matching files: with 10 files, the ascending sort
            // puts the oldest first and indices 0–2 are deleted.
            if (files.size > 7) {
                files.sortBy { it.lastModified() }

                val filesToDelete = files.size - 7
                for (i in 0 until filesToDelete) {
                    if (files[i].delete()) {
                        println("删除旧日志文件: ${files[i].name}")
                    }
                }
            }
        } catch (e: Exception) {
            System.err.println("清理旧日志文件失败: ${e.message}")
        }
    }

    fun getLogFiles(): List<File> {
        return logDir.listFiles { _, name ->
            name.startsWith("roadtravel") && name.endsWith(".log")
        }?.toList() ?: emptyList()
    }

    fun cleanup() {
        // Interrupts the blocked take in LogWriterRunnable, which ends the writer thread.
        executor.shutdownNow()
    }
}
