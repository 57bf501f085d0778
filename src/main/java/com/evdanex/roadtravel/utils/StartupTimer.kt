/*
 * Measures app startup phases against one baseline taken when this object is first initialized,
 * using the monotonic elapsedRealtime clock. start stores a timestamp per key in a shared map, and
 * end reads it back to log and return that phase's duration along with the total since the
 * baseline. milestone and getTotalTime report only the offset from the baseline.
 */
package com.evdanex.roadtravel.utils

import android.os.SystemClock
import android.util.Log

/**
 * 启动耗时统计工具类
 * 用于统计App启动的各个阶段耗时
 */
object StartupTimer {
    
    private const val TAG = "StartupTimer"
    
    // 应用启动时间（类加载时记录）
    val appStartTime: Long = SystemClock.elapsedRealtime()
    
    // 各个阶段的开始时间
    private val startTimes = mutableMapOf<String, Long>()
    
    /**
     * 开始计时某个阶段
     * @param key 阶段标识
     */
    fun start(key: String) {
        val currentTime = SystemClock.elapsedRealtime()
        // Calling start again with the same key overwrites the earlier timestamp, so only the
        // latest start counts.
        startTimes[key] = currentTime
        Log.d(TAG, "开始计时: $key (${currentTime - appStartTime}ms)")
    }
    
    /**
     * 结束计时某个阶段
     * @param key 阶段标识
     * @return 该阶段耗时（毫秒）
     */
    fun end(key: String): Long {
        val currentTime = SystemClock.elapsedRealtime()
        // A key that was never started falls back to the baseline, so end then returns the total
        // elapsed time instead of a phase duration.
        val startTime = startTimes[key] ?: appStartTime
        val duration = currentTime - startTime
        
        Log.i(TAG, "计时完成: $key = ${duration}ms (总耗时: ${currentTime - appStartTime}ms)")
        return duration
    }
    
    /**
     * 获取从应用启动到现在的总耗时
     */
    fun getTotalTime(): Long {
        return SystemClock.elapsedRealtime() - appStartTime
    }
    
    /**
     * 记录关键时刻
     */
    fun milestone(name: String) {
        val currentTime = SystemClock.elapsedRealtime()
        val totalTime = currentTime - appStartTime
        Log.i(TAG, "里程碑: $name (${totalTime}ms)")
    }
}
