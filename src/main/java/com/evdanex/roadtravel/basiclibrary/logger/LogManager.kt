/*
 * LogManager is a singleton front end to Timber: init plants debug, file and crash trees once, and
 * the logging methods then hand messages to Timber. Most of those methods first pass
 * currentLogLevel and the call's own level to LogConfig.shouldLog, so changing the level with
 * setLogLevel changes what later calls emit. The mode and caller-info setters only write options
 * into the shared LogConfig.Debug object. The vararg d, i, w and e overloads add their own " %s"
 * patterns when the message has no placeholder, and w and e also treat a trailing Throwable as the
 * exception.
 */
package com.evdanex.roadtravel.basiclibrary.logger

import android.content.Context
import com.evdanex.roadtravel.basiclibrary.logger.LogConfig.LogLevel
import com.evdanex.roadtravel.basiclibrary.logger.trees.CrashReportingTree
import com.evdanex.roadtravel.basiclibrary.logger.trees.DebugTree
import com.evdanex.roadtravel.basiclibrary.logger.trees.FileTree
import timber.log.Timber
import java.util.Locale

/**
 * 日志管理器
 * 统一管理整个应用的日志功能
 */
object LogManager {
    
    /**
     * 初始化状态
     */
    var isInitialized = false
        /**
         * Only init sets this to true and only cleanup sets it back to false; while it is true,
         * further init calls are ignored.
         */
        private set
    
    /**
     * 当前日志级别
     */
    var currentLogLevel: LogLevel = LogLevel.DEBUG
        /**
         * Stays DEBUG until init replaces it with LogConfig.getDefaultLogLevel(isDebug), and is
         * passed as the first argument to every shouldLog check below.
         */
        private set
    
    /**
     * 数值占位符，例如 %d、%.2f、%x
     */
    private val FORMAT_SPEC = Regex("%(\\d+\\$)?[-#+0,(]*\\d*(\\.\\d+)?[dfxX]")
    
    /**
     * 初始化Timber日志系统
     */
    fun init(context: Context, isDebug: Boolean = isDebugBuild(context)) {
        // A repeat call returns here, so a new context or isDebug value has no effect until
        // cleanup clears the flag.
        if (isInitialized) {
            Timber.w("LogManager已经初始化，跳过重复初始化")
            return
        }
        
        // 清理现有的树
        Timber.uprootAll()
        
        // 根据构建类型设置默认日志级别
        currentLogLevel = LogConfig.getDefaultLogLevel(isDebug)
        
        // 配置调试日志
        if (isDebug) {
            // The tree is planted before the Timber.d call, so that message reaches it.
            Timber.plant(DebugTree())
            Timber.d("调试模式日志已启用")
        }
        
        // 配置文件日志
        if (LogConfig.FileLog.isEnabled) {
            // A FileTree constructor that throws is reported through the trees already planted,
            // and init goes on with the crash tree.
            try {
                val fileTree = FileTree(context)
                Timber.plant(fileTree)
                Timber.d("文件日志已启用")
            } catch (e: Exception) {
                Timber.e(e, "文件日志初始化失败")
            }
        }
        
        // 配置崩溃日志
        if (LogConfig.CrashLog.isEnabled) {
            // Same isolation as the file tree: a failure here still lets init finish.
            try {
                val crashTree = CrashReportingTree(context)
                Timber.plant(crashTree)
                Timber.d("崩溃日志收集已启用")
            } catch (e: Exception) {
                Timber.e(e, "崩溃日志初始化失败")
            }
        }
        
        // Set even when the file or crash tree failed, so a later init will not retry them without
        // cleanup.
        isInitialized = true
        Timber.i("LogManager初始化完成，当前日志级别: ${currentLogLevel.name}")
    }
    
    /**
     * 设置日志级别
     */
    fun setLogLevel(level: LogLevel) {
        // Applies to every later call; the announcement below goes straight to Timber and is not
        // filtered by the new level.
        currentLogLevel = level
        Timber.i("日志级别已更新为: ${level.name}")
    }
    
    /**
     * 设置为仅调用者信息模式
     */
    fun setCallerInfoOnlyMode() {
        // Writes the shared LogConfig.Debug setting, so the change affects all later logging, not
        // one call.
        LogConfig.Debug.logDisplayMode = LogConfig.LogDisplayMode.CALLER_INFO_ONLY
        Timber.i("日志显示模式已设置为: 仅调用者信息模式")
    }
    
    /**
     * 设置为最简模式
     */
    fun setMinimalMode() {
        LogConfig.Debug.logDisplayMode = LogConfig.LogDisplayMode.MINIMAL
        Timber.i("日志显示模式已设置为: 最简模式")
    }
    
    /**
     * 设置为标准模式
     */
    fun setStandardMode(showDetailedTag: Boolean = false) {
        // Because showDetailedTag has a default, calling setStandardMode() with no argument also
        // resets a detailed tag to false.
        LogConfig.Debug.logDisplayMode = LogConfig.LogDisplayMode.STANDARD
        LogConfig.Debug.showDetailedTag = showDetailedTag
        Timber.i("日志显示模式已设置为: 标准模式 (详细标签: $showDetailedTag)")
    }
    
    /**
     * 配置调用者信息显示选项
     */
    fun configureCallerInfo(
        showThreadInfo: Boolean = true,
        showMethodInfo: Boolean = true,
        showFileInfo: Boolean = true
    ) {
        // All three flags are written on every call, so any flag left out is set back to true.
        LogConfig.Debug.showThreadInfo = showThreadInfo
        LogConfig.Debug.showMethodInfo = showMethodInfo
        LogConfig.Debug.showFileInfo = showFileInfo
        Timber.i("调用者信息配置已更新: 线程=$showThreadInfo, 方法=$showMethodInfo, 文件=$showFileInfo")
    }
    
    /**
     * 记录详细日志
     */
    fun v(message: String, vararg args: Any?) {
        // Message and args go to Timber unchanged, with no placeholder padding as in d or i.
        if (LogConfig.shouldLog(currentLogLevel, LogLevel.VERBOSE)) {
            Timber.v(message, *args)
        }
    }
    
    /**
     * 记录详细日志（带异常）
     */
    fun v(t: Throwable?, message: String, vararg args: Any?) {
        if (LogConfig.shouldLog(currentLogLevel, LogLevel.VERBOSE)) {
            Timber.v(t, message, *args)
        }
    }
    
    /**
     * 记录调试日志（支持单参数和多参数）
     * 单参数：直接输出字符串，避免格式化错误
     * 多参数：自动补充占位符
     */
    fun d(message: String) {
        // Kotlin picks this overload when no args are given, so the message is never used as a
        // format string.
        if (LogConfig.shouldLog(currentLogLevel, LogLevel.DEBUG)) {
            // 单参数直接输出，避免占位符错误
            Timber.d(message)
        }
    }
    
    /**
     * 记录调试日志（支持单参数和多参数）
     * 单参数：直接输出字符串，避免格式化错误
     * 多参数：自动补充占位符
     */
    fun d(message: String, vararg args: Any?) {
        // A message without a placeholder is used as the first argument of a "%s" pattern with one
        // more " %s" per argument, so d("count", 3) logs "count 3".
        if (LogConfig.shouldLog(currentLogLevel, LogLevel.DEBUG)) {
            // 如果消息中没有占位符，则自动补充占位符
            if (!message.contains("%s") && !FORMAT_SPEC.containsMatchIn(message)) {
                // 直接拼接消息和参数，避免格式化问题
                Timber.d("%s" + " %s".repeat(args.size), message, *args)
            } else {
                // The message has %s or a numeric spec, so it is used as the format and the args
                // fill it.
                Timber.d(message, *args)
            }
        }
    }
    
    /**
     * 记录调试日志（带异常）
     */
    fun d(t: Throwable?, message: String, vararg args: Any?) {
        if (LogConfig.shouldLog(currentLogLevel, LogLevel.DEBUG)) {
            Timber.d(t, message, *args)
        }
    }
    
    /**
     * 记录信息日志（支持单参数和多参数）
     * 单参数：直接输出字符串，避免格式化错误
     * 多参数：自动补充占位符
     */
    fun i(message: String) {
        if (LogConfig.shouldLog(currentLogLevel, LogLevel.INFO)) {
            // 单参数直接输出，避免占位符错误
            Timber.i(message)
        }
    }
    
    /**
     * 记录信息日志（支持单参数和多参数）
     * 单参数：直接输出字符串，避免格式化错误
     * 多参数：自动补充占位符
     */
    fun i(message: String, vararg args: Any?) {
        // Same padding rule as d: i("speed", 60, "km/h") becomes the pattern "%s %s %s" and logs
        // "speed 60 km/h".
        if (LogConfig.shouldLog(currentLogLevel, LogLevel.INFO)) {
            // 如果消息中没有占位符，则自动补充占位符
            if (!message.contains("%s") && !FORMAT_SPEC.containsMatchIn(message)) {
                // 直接拼接消息和参数，避免格式化问题
                Timber.i("%s" + " %s".repeat(args.size), message, *args)
            } else {
                Timber.i(message, *args)
            }
        }
    }
    
    /**
     * 记录信息日志（带异常）
     */
    fun i(t: Throwable?, message: String, vararg args: Any?) {
        if (LogConfig.shouldLog(currentLogLevel, LogLevel.INFO)) {
            Timber.i(t, message, *args)
        }
    }
    
    /**
     * 记录警告日志（支持单参数和多参数）
     * 单参数：直接输出字符串，避免格式化错误
     * 多参数：自动补充占位符
     */
    fun w(message: String) {
        if (LogConfig.shouldLog(currentLogLevel, LogLevel.WARN)) {
            // 单参数直接输出，避免占位符错误
            Timber.w(message)
        }
    }
    
    /**
     * 记录警告日志（支持单参数和多参数）
     * 单参数：直接输出字符串，避免格式化错误
     * 多参数：自动补充占位符
     */
    fun w(message: String, vararg args: Any?) {
        // Unlike d and i, the padding test below only looks for "%s", not FORMAT_SPEC, so a
        // message holding just %d is padded and its %d stays in the text.
        if (LogConfig.shouldLog(currentLogLevel, LogLevel.WARN)) {
            // 最后一个参数为异常时作为异常记录（含堆栈），不参与格式化
            val t = args.lastOrNull() as? Throwable
            // Runs only when the last arg is a Throwable, so size is at least 1; copyOf(size - 1)
            // drops that last element. Example: w("save failed", 42, ex) gives t = ex and rest =
            // [42], which logs "save failed 42" with ex's stack.
            val rest = if (t != null) args.copyOf(args.size - 1) else args
            // 如果消息中没有占位符，则自动补充占位符
            if (rest.isEmpty()) {
                // With no args left, the message goes to Timber with only the optional Throwable.
                Timber.w(t, message)
            } else if (!message.contains("%s")) {
                // 直接拼接消息和参数，避免格式化问题
                Timber.w(t, "%s" + " %s".repeat(rest.size), message, *rest)
            } else {
                // The message has %s, so the remaining args fill it and t is still logged as the
                // exception.
                Timber.w(t, message, *rest)
            }
        }
    }
    
    /**
     * 记录警告日志（带异常）
     */
    fun w(t: Throwable?, message: String, vararg args: Any?) {
        if (LogConfig.shouldLog(currentLogLevel, LogLevel.WARN)) {
            // An explicit Throwable overload: args are forwarded as given, with no
            // trailing-Throwable split and no padding.
            Timber.w(t, message, *args)
        }
    }
    
    /**
     * 记录错误日志（支持单参数和多参数）
     * 单参数：直接输出字符串，避免格式化错误
     * 多参数：自动补充占位符
     */
    fun e(message: String) {
        if (LogConfig.shouldLog(currentLogLevel, LogLevel.ERROR)) {
            // 单参数直接输出，避免占位符错误
            Timber.e(message)
        }
    }
    
    /**
     * 记录错误日志（支持单参数和多参数）
     * 单参数：直接输出字符串，避免格式化错误
     * 多参数：自动补充占位符
     */
    fun e(message: String, vararg args: Any?) {
        if (LogConfig.shouldLog(currentLogLevel, LogLevel.ERROR)) {
            // 最后一个参数为异常时作为异常记录（含堆栈），不参与格式化
            val t = args.lastOrNull() as? Throwable
            // Same trailing-Throwable split as w: e("load", path, ex) logs "load <path>" with ex
            // as the exception.
            val rest = if (t != null) args.copyOf(args.size - 1) else args
            // 如果消息中没有占位符，则自动补充占位符
            if (rest.isEmpty()) {
                Timber.e(t, message)
            } else if (!message.contains("%s")) {
                // 直接拼接消息和参数，避免格式化问题
                Timber.e(t, "%s" + " %s".repeat(rest.size), message, *rest)
            } else {
                // Only a "%s" in the message selects this path; other specifiers take the padding
                // branch above.
                Timber.e(t, message, *rest)
            }
        }
    }
    
    /**
     * 记录错误日志（带异常）
     */
    fun e(t: Throwable?, message: String, vararg args: Any?) {
        if (LogConfig.shouldLog(currentLogLevel, LogLevel.ERROR)) {
            // Args are forwarded unchanged; the caller supplies the Throwable, which may be null.
            Timber.e(t, message, *args)
        }
    }
    
    /**
     * 记录格式化调试日志
     */
    fun df(format: String, vararg args: Any?) {
        if (LogConfig.shouldLog(currentLogLevel, LogLevel.DEBUG)) {
            try {
                // Formatting uses the device's default locale, so numbers such as %.2f may use a
                // comma as the decimal separator; the result is passed as one finished string.
                Timber.d(String.format(Locale.getDefault(), format, *args))
            } catch (e: Exception) {
                // A bad format, such as %d given a string, falls back to logging the raw format
                // and the args joined with ", ".
                Timber.d("格式化日志失败: $format, 参数: ${args.joinToString()}")
            }
        }
    }
    
    /**
     * 记录格式化信息日志
     */
    fun inf(format: String, vararg args: Any?) {
        if (LogConfig.shouldLog(currentLogLevel, LogLevel.INFO)) {
            try {
                Timber.i(String.format(Locale.getDefault(), format, *args))
            } catch (e: Exception) {
                Timber.i("格式化日志失败: $format, 参数: ${args.joinToString()}")
            }
        }
    }
    
    /**
     * 记录格式化警告日志
     */
    fun wf(format: String, vararg args: Any?) {
        if (LogConfig.shouldLog(currentLogLevel, LogLevel.WARN)) {
            try {
                Timber.w(String.format(Locale.getDefault(), format, *args))
            } catch (e: Exception) {
                Timber.w("格式化日志失败: $format, 参数: ${args.joinToString()}")
            }
        }
    }
    
    /**
     * 记录格式化错误日志
     */
    fun ef(format: String, vararg args: Any?) {
        if (LogConfig.shouldLog(currentLogLevel, LogLevel.ERROR)) {
            try {
                Timber.e(String.format(Locale.getDefault(), format, *args))
            } catch (e: Exception) {
                Timber.e("格式化日志失败: $format, 参数: ${args.joinToString()}")
            }
        }
    }
    
    /**
     * 方法调用跟踪日志（入口）
     */
    fun enter(methodName: String, vararg params: Any?) {
        if (LogConfig.shouldLog(currentLogLevel, LogLevel.DEBUG)) {
            // Params are joined with ", ", and a null param appears as "null".
            val paramStr = if (params.isNotEmpty()) {
                " 参数: ${params.joinToString { it.toString() }}"
            } else ""
            Timber.d("➤ 进入方法: $methodName$paramStr")
        }
    }
    
    /**
     * 方法调用跟踪日志（出口）
     */
    fun exit(methodName: String, result: Any? = null) {
        if (LogConfig.shouldLog(currentLogLevel, LogLevel.DEBUG)) {
            // A null result leaves out the return part, so exit("load", null) and exit("load") log
            // the same line.
            val resultStr = result?.let { " 返回: $it" } ?: ""
            Timber.d("◀ 退出方法: $methodName$resultStr")
        }
    }
    
    /**
     * 性能日志
     */
    fun perf(tag: String, duration: Long) {
        if (LogConfig.shouldLog(currentLogLevel, LogLevel.INFO)) {
            // Duration is printed as given with an "ms" suffix; no conversion is done here.
            Timber.i("⏱ 性能统计 [$tag]: ${duration}ms")
        }
    }
    
    /**
     * 网络请求日志
     */
    fun net(method: String, url: String, statusCode: Int, duration: Long) {
        if (LogConfig.shouldLog(currentLogLevel, LogLevel.INFO)) {
            Timber.i("🌐 网络请求 [$method] $url → $statusCode (${duration}ms)")
        }
    }
    
    /**
     * 数据库操作日志
     */
    fun db(operation: String, table: String, count: Int = -1, duration: Long = -1) {
        if (LogConfig.shouldLog(currentLogLevel, LogLevel.DEBUG)) {
            // A negative count or duration, including the -1 defaults, leaves that part out:
            // db("insert", "trip", 3) logs the count but no time.
            val countStr = if (count >= 0) " 影响行数: $count" else ""
            val durationStr = if (duration >= 0) " 耗时: ${duration}ms" else ""
            Timber.d("🗄 数据库操作 [$operation] $table$countStr$durationStr")
        }
    }
    
    /**
     * UI事件日志
     */
    fun ui(event: String, component: String, extra: String? = null) {
        if (LogConfig.shouldLog(currentLogLevel, LogLevel.DEBUG)) {
            // Extra is added in parentheses only when it is non-null.
            val extraStr = extra?.let { " ($it)" } ?: ""
            Timber.d("🎨 UI事件 [$event] $component$extraStr")
        }
    }
    
    /**
     * 业务逻辑日志
     */
    fun biz(module: String, action: String, result: String? = null) {
        if (LogConfig.shouldLog(currentLogLevel, LogLevel.INFO)) {
            // Result is shown after an arrow only when it is non-null.
            val resultStr = result?.let { " → $it" } ?: ""
            Timber.i("💼 业务逻辑 [$module] $action$resultStr")
        }
    }
    
    /**
     * 记录日志（指定Tag）
     */
    fun tag(tag: String) = Timber.tag(tag)
    
    /**
     * 清理日志资源
     */
    fun cleanup() {
        // Only the flag is cleared; planted trees keep receiving logs until the next init uproots
        // them all.
        Timber.i("LogManager正在清理资源")
        isInitialized = false
    }
    
    /**
     * 判断是否是调试构建
     */
    private fun isDebugBuild(context: Context): Boolean {
        // Reads the static DEBUG field of <packageName>.BuildConfig by reflection, which is why
        // getBoolean gets a null receiver.
        return try {
            val buildConfigClass = Class.forName("${context.packageName}.BuildConfig")
            buildConfigClass.getField("DEBUG").getBoolean(null)
        } catch (e: Exception) {
            // 尝试用另一种方法判断
            try {
                (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
            } catch (e: Exception) {
                // If neither the BuildConfig lookup nor the debuggable flag check works, the build
                // is treated as non-debug.
                false
            }
        }
    }
}
