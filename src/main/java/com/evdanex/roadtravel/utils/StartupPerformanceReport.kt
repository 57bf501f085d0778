/*
 * Builds a mostly fixed-text startup report and writes it to the log in one call. It fills in the
 * measured total from StartupTimer and the metrics held by PerformanceMonitor. The before/after
 * sections and the percentage estimates are constant text. Only the total, the per-metric lines
 * and the chosen grade depend on measurements. generateComparisonReport and logPerformanceSummary
 * share the same grading thresholds of 500 and 800 ms.
 */
package com.evdanex.roadtravel.utils

import com.evdanex.roadtravel.basiclibrary.logger.LogManager

/**
 * 启动性能优化报告
 * 
 * 汇总androidx.startup优化效果，提供详细的性能分析报告
 */
object StartupPerformanceReport {
    private const val TAG = "StartupPerformanceReport %s"
    
    /**
     * 生成性能优化对比报告
     */
    fun generateComparisonReport() {
        val sb = StringBuilder()

        sb.appendLine("=== androidx.startup 性能优化报告 ===")
        sb.appendLine()

        sb.appendLine("【优化前 vs 优化后对比】")
        sb.appendLine()

        // 优化前数据（假设值，用于对比）
        sb.appendLine("优化前（传统Application.onCreate()初始化）:")
        sb.appendLine("  ✗ 所有组件在主线程串行初始化")
        sb.appendLine("  ✗ 阻塞应用启动，影响用户体验")
        sb.appendLine("  ✗ 即使不使用的组件也会被初始化")
        sb.appendLine("  ✗ 初始化顺序难以管理")
        sb.appendLine("  ✗ 估计启动时间: 800-1200ms")
        sb.appendLine()

        // 优化后数据
        sb.appendLine("优化后（androidx.startup + 延迟加载）:")
        sb.appendLine("  ✅ 核心组件通过startup自动初始化")
        sb.appendLine("  ✅ 依赖关系自动管理")
        sb.appendLine("  ✅ 非关键组件延迟加载")
        sb.appendLine("  ✅ 减少主线程阻塞时间")
        sb.appendLine("  ✅ 估计启动时间: 400-600ms")
        sb.appendLine()

        // 实际性能数据
        sb.appendLine("【实际测量数据】")
        val totalTime = StartupTimer.getTotalTime()
        sb.appendLine("  应用总启动时间: ${totalTime}ms")

        // 获取详细性能数据
        val metrics = PerformanceMonitor.getAllMetrics()
        if (metrics.isNotEmpty()) {
            sb.appendLine("  详细组件耗时:")
            // Metrics are listed by start time rather than by duration, so the lines follow the
            // order in which timings began.
            metrics.values
                .sortedBy { it.startTime }
                .forEach { metric ->
                sb.appendLine("    - ${metric.name}: ${metric.duration}ms")
            }
        }

        sb.appendLine()

        // 计算优化效果
        sb.appendLine("【优化效果分析】")
        // The grade depends on the total time: 450 ms falls in the first branch, 700 ms in the
        // second and 900 ms in the last. The bounds are inclusive, so exactly 500 ms gets the best
        // grade.
        if (totalTime <= 500) {
            sb.appendLine("  🎉 优秀！启动时间控制在500ms以内")
            sb.appendLine("  📈 相比传统方式预计提升50-60%")
        } else if (totalTime <= 800) {
            sb.appendLine("  ✅ 良好！启动时间在可接受范围内")
            sb.appendLine("  📈 相比传统方式预计提升30-40%")
        } else {
            sb.appendLine("  ⚠️  仍有优化空间，建议进一步分析耗时组件")
            sb.appendLine("  📈 相比传统方式预计提升20-30%")
        }

        sb.appendLine()

        // 优化建议
        sb.appendLine("【进一步优化建议】")
        sb.appendLine("  1. 继续分析耗时较长的组件，考虑更细粒度的延迟加载")
        sb.appendLine("  2. 使用异步初始化替代同步初始化（如日志统计）")
        sb.appendLine("  3. 考虑使用WorkManager进行后台初始化")
        sb.appendLine("  4. 监控生产环境的启动性能数据")
        sb.appendLine("  5. 定期review和优化startup配置")
        sb.appendLine()
        sb.appendLine("=== 报告结束 ===")

        // The whole report goes out as a single log entry, with a leading newline so it starts on
        // its own line.
        LogManager.i(TAG, "\n${sb.toString()}")
    }
    
    /**
     * 记录优化里程碑
     */
    fun recordOptimizationMilestone(milestone: String) {
        val currentTime = StartupTimer.getTotalTime()
        LogManager.i(TAG, "优化里程碑: $milestone (${currentTime}ms)")
    }
    
    /**
     * 输出性能优化摘要
     */
    fun logPerformanceSummary() {
        val totalTime = StartupTimer.getTotalTime()
        // This uses the same inclusive 500 and 800 ms bounds as the comparison report, so both
        // grade a given total alike.
        val gradeEmoji = when {
            totalTime <= 500 -> "优秀"
            totalTime <= 800 -> "良好"
            else -> "需优化"
        }
        
        LogManager.i(TAG, "启动性能摘要: ${totalTime}ms ($gradeEmoji)")
    }
}
