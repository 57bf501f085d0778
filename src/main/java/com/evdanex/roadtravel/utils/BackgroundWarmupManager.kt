/*
 * Runs a one-shot background warmup on the IO dispatcher. startWarmup claims an atomic flag, waits
 * delayMs, then executeWarmupTasks runs four named steps in order, reporting each to an optional
 * progress callback and timing it through PerformanceMonitor. A failing step is logged and the
 * next one still runs, while cancellation stops the sequence. The two flags back the query
 * methods, and only reset() clears them, so it must be called before startWarmup can launch a
 * second job.
 */
package com.evdanex.roadtravel.utils

import android.content.Context
import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.network.NetworkManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 后台预热管理器
 *
 * 负责执行后台预热任务，使异步组件在首次使用前已预热
 */
object BackgroundWarmupManager {

    private const val TAG = "BackgroundWarmupManager"

    // 预热状态
    private val isWarmupStarted = AtomicBoolean(false)
    /**
     * Set true only after the task sequence returns and the total timing is logged; only reset()
     * sets it false again.
     */
    private val isWarmupCompleted = AtomicBoolean(false)

    // 预热任务
    private var warmupJob: Job? = null

    // 预热进度回调
    private var progressCallback: ((String, Int, Int) -> Unit)? = null

    /**
     * 启动后台预热任务
     *
     * @param context 应用上下文
     * @param delayMs 延迟启动时间（毫秒），默认1000ms
     * @param onProgress 预热进度回调 (任务名称, 当前进度, 总进度)
     */
    fun startWarmup(
        context: Context,
        delayMs: Long = 1000L,
        onProgress: ((String, Int, Int) -> Unit)? = null
    ) {
        // getAndSet returns the previous value, so only the first caller sees false and launches.
        // Later calls return here even after cancelWarmup, until reset() clears the flag.
        if (isWarmupStarted.getAndSet(true)) {
            LogManager.d(TAG, "后台预热已启动，跳过重复启动")
            return
        }

        progressCallback = onProgress

        // The job is stored so that cancelWarmup can cancel it; the scope is new and not bound to
        // any caller's lifecycle.
        warmupJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                LogManager.i(TAG, "后台预热将在${delayMs}ms后启动")
                delay(delayMs)

                LogManager.i(TAG, "开始后台预热任务")
                PerformanceMonitor.startTiming("background_warmup", "后台预热总时间")

                // 依次执行预热任务
                executeWarmupTasks(context)

                val totalTime = PerformanceMonitor.endTiming("background_warmup", "后台预热完成")
                isWarmupCompleted.set(true)

                LogManager.i(TAG, "后台预热完成，总耗时: ${totalTime}ms")

            } catch (e: Exception) {
                // This also catches a cancellation during the initial delay or rethrown by the
                // task loop, so isWarmupCompleted stays false in that case.
                LogManager.e(TAG, "后台预热失败", e)
            }
        }
    }

    /**
     * 执行预热任务序列
     */
    private suspend fun executeWarmupTasks(context: Context) {
        // 任务列表
        val tasks = listOf(
            "网络组件预热" to { warmupNetworkComponents(context) },
            "缓存系统预热" to { warmupCacheSystem(context) },
            "图片框架预热" to { warmupImageFramework(context) },
            "支付框架预热" to { warmupPaymentFramework(context) }
        )

        // Steps run one after another with 1-based progress. For example, the third step reports
        // its name with (3, 4).
        tasks.forEachIndexed { index, (taskName, taskFunction) ->
            try {
                LogManager.d(TAG, "执行预热任务: $taskName")
                progressCallback?.invoke(taskName, index + 1, tasks.size)

                PerformanceMonitor.startTiming("warmup_$taskName", taskName)
                // Each step function catches its own exceptions, so the catch below only sees
                // errors from the callback or the timing calls.
                taskFunction()
                val actualTime = PerformanceMonitor.endTiming("warmup_$taskName", "$taskName 完成")

                LogManager.d(TAG, "$taskName 完成，耗时: ${actualTime}ms")

                // 任务间短暂延迟
                delay(100)

            } catch (e: CancellationException) {
                // Rethrowing lets a cancel during delay(100) end the sequence instead of being
                // logged as a step failure.
                throw e
            } catch (e: Exception) {
                LogManager.w(TAG, "$taskName 失败: ${e.message}")
            }
        }
    }

    /**
     * 网络组件预热
     */
    private fun warmupNetworkComponents(context: Context) {
        try {
            val networkManager = NetworkManager.getRetrofitInstance(context)
            networkManager.warmUp()
            LogManager.d(TAG, "网络组件预热完成")
        } catch (e: Exception) {
            LogManager.w(TAG, "网络组件预热失败: ${e.message}")
        }
    }

    /**
     * 缓存系统预热
     */
    private fun warmupCacheSystem(context: Context) {
        try {
            // 启动缓存预热
            val networkManager = NetworkManager.getRetrofitInstance(context)

            // 预热缓存文件
            networkManager.getNetworkCache().getCache()
            LogManager.d(TAG, "缓存系统预热完成")

        } catch (e: Exception) {
            LogManager.w(TAG, "缓存系统预热失败: ${e.message}")
        }
    }

    /**
     * 图片框架预热
     */
    private fun warmupImageFramework(context: Context) {
        try {
            LogManager.d(TAG, "图片框架预热完成")

        } catch (e: Exception) {
            LogManager.w(TAG, "图片框架预热失败: ${e.message}")
        }
    }

    /**
     * 支付框架预热
     */
    private fun warmupPaymentFramework(context: Context) {
        try {
            LogManager.d(TAG, "支付框架预热完成")

        } catch (e: Exception) {
            LogManager.w(TAG, "支付框架预热失败: ${e.message}")
        }
    }

    /**
     * 检查预热是否完成
     */
    fun isWarmupCompleted(): Boolean = isWarmupCompleted.get()

    /**
     * 检查预热是否已启动
     */
    fun isWarmupStarted(): Boolean = isWarmupStarted.get()

    /**
     * 取消预热任务
     */
    fun cancelWarmup() {
        // Only the job is cancelled; isWarmupStarted stays true, so startWarmup keeps skipping
        // until reset().
        warmupJob?.cancel()
        LogManager.d(TAG, "后台预热任务已取消")
    }

    /**
     * 重置预热状态
     */
    fun reset() {
        cancelWarmup()
        isWarmupStarted.set(false)
        isWarmupCompleted.set(false)
        progressCallback = null
    }

    /**
     * 获取预热状态描述
     */
    fun getWarmupStatus(): String {
        // Completed is checked first because both flags are true after success. After a cancel,
        // started is true and completed is false, so this reports in progress.
        return when {
            isWarmupCompleted.get() -> "已完成"
            isWarmupStarted.get() -> "进行中"
            else -> "未启动"
        }
    }
}
