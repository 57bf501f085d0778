/*
 * Keeps logging settings in nested singleton objects: a level enum backed by Android log
 * priorities, a display-mode enum, mutable debug, file, remote, performance and crash switches,
 * and fixed tag, size and count constants. The var fields are shared process-wide state, so a
 * change made anywhere is seen by every later read. The file helpers build a logs directory under
 * a given app directory and a per-day file name. shouldLog compares two levels by priority.
 */
package com.evdanex.roadtravel.basiclibrary.logger

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * @description 日志配置类，集中管理日志配置
 */
object LogConfig {
    
    /** 日志级别定义 */
    enum class LogLevel(val priority: Int) {
        /**
         * Priorities reuse the android.util.Log constants, which rise from VERBOSE to ASSERT, so
         * numeric comparison in shouldLog matches declaration order.
         */
        VERBOSE(android.util.Log.VERBOSE),
        DEBUG(android.util.Log.DEBUG),
        INFO(android.util.Log.INFO),
        WARN(android.util.Log.WARN),
        ERROR(android.util.Log.ERROR),
        ASSERT(android.util.Log.ASSERT)
    }
    
    /** 日志展示模式 */
    enum class LogDisplayMode {
        /** 标准模式：显示完整的标签和消息 */
        STANDARD,
        /** 调用者模式：显示调用者信息 */
        CALLER_INFO_ONLY,
        /** 简化模式：显示最小信息 */
        MINIMAL
    }
    
    /** 调试配置 */
    object Debug {
        /** 是否显示详细标签 */
        var showDetailedTag: Boolean = false
        
        /** 是否显示线程信息 */
        var showThreadInfo: Boolean = true
        
        /** 是否显示方法信息 */
        var showMethodInfo: Boolean = true
        
        /** 是否显示文件信息 */
        var showFileInfo: Boolean = true
        
        /** 方法调用栈深度 */
        var methodStackDepth: Int = 5
        
        /** 日志展示模式 */
        var logDisplayMode: LogDisplayMode = LogDisplayMode.CALLER_INFO_ONLY
    }

    
    /** 日志标签配置 */
    object Tags {
        const val DEFAULT = "RoadTravel"
        const val NETWORK = "Network"
        const val DATABASE = "Database"
        const val UI = "UI"
        const val BUSINESS = "Business"
        const val IMAGE = "Image"
        const val CRASH = "Crash"
    }
    
    /** 文件日志配置 */
    object FileLog {
        /** 是否启用文件日志 */
        var isEnabled: Boolean = true
        
        /** 日志文件前缀 */
        const val LOG_FILE_PREFIX = "roadtravel"
        
        /** 日志文件扩展名 */
        const val LOG_FILE_EXTENSION = ".log"
        
        /** 日志文件目录名称 */
        const val LOG_DIR_NAME = "logs"
        
        /** 最大保留的日志文件数量 */
        const val MAX_FILE_COUNT = 7
        
        /** 单个日志文件最大尺寸(MB) */
        const val MAX_FILE_SIZE_MB = 10L
        
        /** 编码格式 */
        const val FILE_ENCODING = "UTF-8"
        
        /** 获取日志目录 */
        fun getLogDir(appDir: File): File = File(appDir, LOG_DIR_NAME).apply {
            // The directory is created only when it is missing; mkdirs also creates absent
            // parents, and its result is ignored, so the File is returned even if creation fails.
            if (!exists()) {
                mkdirs()
            }
        }
        
        /** 生成日志文件名 */
        fun generateLogFileName(timestamp: Long = System.currentTimeMillis()): String {
            // The default locale and time zone decide the date, so the name changes at local
            // midnight, with zero-padded year-month-day.
            val dateStr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(timestamp))
            // Joins prefix, underscore, date and extension, giving roadtravel_ plus the date plus
            // .log; every call on the same local day yields the same name.
            return "${LOG_FILE_PREFIX}_${dateStr}${LOG_FILE_EXTENSION}"
        }
    }
    
    /** 远程日志配置 */
    object RemoteLog {
        /** 是否启用远程日志 */
        var isEnabled: Boolean = false
        
        /** 远程日志服务器地址 */
        var serverUrl: String = ""
        
        /** 批量上传阈值 */
        const val BATCH_SIZE = 50
        
        /** 上传间隔(毫秒) */
        const val UPLOAD_INTERVAL_MS = 30000L
        
        /** 最大重试次数 */
        const val MAX_RETRY_COUNT = 3
    }
    
    /** 性能日志配置 */
    object Performance {
        /** 是否启用异步日志 */
        var enableAsyncLogging: Boolean = true
        
        /** 日志缓冲大小 */
        const val BUFFER_SIZE = 8192
        
        /** 刷新间隔(毫秒) */
        const val FLUSH_INTERVAL_MS = 1000L
    }
    
    /** 崩溃日志配置 */
    object CrashLog {
        /** 是否记录崩溃日志 */
        var isEnabled: Boolean = true
        
        /** 崩溃日志文件前缀 */
        const val CRASH_FILE_PREFIX = "crash"
        
        /** 最大保留崩溃文件数 */
        const val MAX_CRASH_FILE_COUNT = 10
    }
    
    /** 获取默认日志级别 */
    fun getDefaultLogLevel(isDebug: Boolean): LogLevel {
        // Debug builds start at DEBUG; other builds start at INFO, so VERBOSE and DEBUG fail
        // shouldLog there.
        return if (isDebug) LogLevel.DEBUG else LogLevel.INFO
    }
    
    /** 判断是否需要记录日志 */
    fun shouldLog(currentLevel: LogLevel, targetLevel: LogLevel): Boolean {
        // Passes when the target is at or above the threshold: with current INFO (4), WARN (5)
        // passes and DEBUG (3) does not; equal levels pass.
        return targetLevel.priority >= currentLevel.priority
    }
}
