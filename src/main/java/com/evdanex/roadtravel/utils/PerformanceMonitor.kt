/*
 * Measures named intervals with SystemClock.elapsedRealtime and keeps the results in process-wide
 * concurrent maps, so a text report can be built later. A caller pairs startTiming and endTiming
 * under the same key. The start stores the start time and the sync/async flag. The end reads them
 * back, builds a PerformanceMetric and stores it under that key. generateReport and logReport read
 * only the finished metrics, and clear empties both maps.
 */
package com.evdanex.roadtravel.utils

import android.os.SystemClock
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import java.util.concurrent.ConcurrentHashMap

/**
 * 性能监控工具类
 * 
 * 用于监控和记录应用启动过程中的性能指标
 */
@Suppress("MemberVisibilityCanBePrivate")
object PerformanceMonitor {

    // 组件耗时记录
    data class PerformanceMetric(
        val name: String,
        val startTime: Long,
        val endTime: Long,
        val duration: Long,
        val description: String,
        val isAsync: Boolean = false
    ) {
        override fun toString(): String {
            val asyncTag = if (isAsync) "[异步]" else "[同步]"
            return "$name: ${duration}ms $asyncTag ($description)"
        }
    }

    // 性能数据存储
    private val timestamps = ConcurrentHashMap<String, Pair<Long, Boolean>>() // startTime, isAsync
    /**
     * Finished metrics are keyed by the timing key, and a repeated key replaces the earlier
     * metric, so each key appears at most once in a report.
     */
    private val metrics = ConcurrentHashMap<String, PerformanceMetric>()
    private const val TAG = "PerformanceMonitor %s"

    /**
     * 开始计时
     */
    fun startTiming(key: String, description: String = "", isAsync: Boolean = false) {
        val startTime = SystemClock.elapsedRealtime()

        // Starting a key that already exists overwrites its start time and its flag.
        timestamps[key] = Pair(startTime, isAsync)
        LogManager.d(TAG, "开始计时: $key ${if (isAsync) "[异步]" else "[同步]"} - $description")
    }

    /**
     * 结束计时并记录
     */
    fun endTiming(key: String, description: String = ""): Long {
        val endTime = SystemClock.elapsedRealtime()
        // Without an earlier startTiming for this key, nothing is recorded and 0 is returned.
        val (startTime, isAsync) = timestamps[key] ?: run {
            LogManager.w(TAG, "未找到开始时间: $key")
            return 0L
        }

        // Both values come from the same monotonic clock, so a start at 1200 and an end at 1450
        // give 250 ms.
        val duration = endTime - startTime
        val metric = PerformanceMetric(
            name = key,
            startTime = startTime,
            endTime = endTime,
            duration = duration,
            description = description,
            isAsync = isAsync
        )

        // The start entry is left in timestamps, so ending the same key again measures from the
        // same start and replaces this metric with a longer duration.
        metrics[key] = metric
        LogManager.i(TAG, "计时完成: $metric")

        return duration
    }

    /**
     * 异步计时开始
     */
    fun startAsyncTiming(key: String, description: String = "") {
        startTiming(key, description, isAsync = true)
    }

    /**
     * 异步计时结束
     */
    fun endAsyncTiming(key: String, description: String = ""): Long {
        // The async flag comes from the matching start call, so this behaves exactly like
        // endTiming.
        return endTiming(key, description)
    }

    /**
     * 获取组件耗时
     */
    fun getMetric(key: String): PerformanceMetric? = metrics[key]

    /**
     * 获取所有记录
     */
    fun getAllMetrics(): Map<String, PerformanceMetric> = metrics.toMap()

    /**
     * 生成性能报告
     */
    fun generateReport(): String {
        val sb = StringBuilder()
        sb.appendLine("=== 性能监控报告 ===")

        // 分类统计
        val syncMetrics = metrics.values.filter { !it.isAsync }
        val asyncMetrics = metrics.values.filter { it.isAsync }

        sb.appendLine("总计监控项目: ${metrics.size} (同步: ${syncMetrics.size}, 异步: ${asyncMetrics.size})")
        sb.appendLine()

        // 同步操作
        if (syncMetrics.isNotEmpty()) {
            sb.appendLine("=== 同步操作 ===")
            // Each group is listed longest first, using the format from
            // PerformanceMetric.toString.
            syncMetrics.sortedByDescending { it.duration }.forEach { metric ->
                sb.appendLine("  $metric")
            }
            // The group total is a plain sum, so metrics of 120 ms and 80 ms give 200 ms.
            val syncTotal = syncMetrics.sumOf { it.duration }
            sb.appendLine("同步操作总耗时: ${syncTotal}ms")
            sb.appendLine()
        }

        // 异步操作
        if (asyncMetrics.isNotEmpty()) {
            sb.appendLine("=== 异步操作 ===")
            asyncMetrics.sortedByDescending { it.duration }.forEach { metric ->
                sb.appendLine("  $metric")
            }
            val asyncTotal = asyncMetrics.sumOf { it.duration }
            sb.appendLine("异步操作总耗时: ${asyncTotal}ms")
            sb.appendLine()
        }

        // 关键指标
        metrics["app_startup"]?.let { startupMetric ->
            sb.appendLine("应用总启动时间: ${startupMetric.duration}ms")
        }

        // 计算出androidx.startup的总耗时（所有startup组件）
        val startupMetrics = metrics.values.filter { it.name.contains("startup") && it.name != "app_startup" }
        // Only keys containing "startup" are summed here, apart from "app_startup" itself. For
        // example, "logger_startup" and "startup_db" count, but "app_startup" does not, even
        // though it is also included in the totals above.
        if (startupMetrics.isNotEmpty()) {
            val startupTotal = startupMetrics.sumOf { it.duration }
            sb.appendLine("androidx.startup总耗时: ${startupTotal}ms")
        }

        return sb.toString()
    }

    /**
     * 记录关键启动阶段
     */
    fun recordStartupPhase(phase: String) {
        val currentTime = SystemClock.elapsedRealtime()
        LogManager.i(TAG, "启动阶段: $phase (${currentTime}ms)")
    }

    /**
     * 清除所有数据
     */
    fun clear() {
        timestamps.clear()
        metrics.clear()
        LogManager.d(TAG, "性能监控数据已清除")
    }

    /**
     * 打印报告到日志
     */
    fun logReport() {
        val report = generateReport()
        LogManager.i(TAG, "\n$report")
    }
}
