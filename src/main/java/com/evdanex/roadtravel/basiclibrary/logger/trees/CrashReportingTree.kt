/*
 * Records error-level Timber logs and uncaught exceptions as plain-text reports under
 * filesDir/crashes, without sending them anywhere. The constructor creates the directory, installs
 * a process-wide uncaught-exception handler, then trims old reports. Both log() and that handler
 * take the same path: they snapshot device and app details into a CrashInfo, render it with
 * formatCrashLog, and append it with writeCrashLog. The two SimpleDateFormat fields are shared
 * across calling threads, so every use locks the instance. getCrashFiles lists the reports
 * currently on disk.
 */
package com.evdanex.roadtravel.basiclibrary.logger.trees

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import timber.log.Timber

/**
 * 崩溃报告 Tree
 * 用于捕获和记录应用崩溃信息，不发送到服务器
 * 所有崩溃日志都保存在应用 filesDir 下的 crashes/ 目录中
 */
class CrashReportingTree(private val context: Context) : Timber.Tree() {
    
    private val crashDir: File
    /**
     * SimpleDateFormat keeps mutable state, so every format call on this field and on
     * fileNameFormat runs inside synchronized on the same instance.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
    private val fileNameFormat = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault())
    
    /**
     * The directory is created before cleanupOldCrashFiles lists it. Each new instance captures
     * whatever handler is current and then replaces it, so creating a second tree chains a second
     * handler.
     */
    init {
        crashDir = File(context.filesDir, "crashes")
        if (!crashDir.exists()) {
            crashDir.mkdirs()
        }
        
        // 设置全局异常处理器
        setupGlobalExceptionHandler()
        
        // 初始化时清理旧的崩溃文件（只保留最近10个）
        cleanupOldCrashFiles()
    }
    
    /**
     * Android priorities run VERBOSE 2 to ASSERT 7. For example, WARN (5) returns at once, while
     * ERROR (6) and ASSERT (7) are written.
     */
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // 只记录 ERROR 和 ASSERT 级别的日志
        if (priority < Log.ERROR) {
            return
        }
        
        try {
            // getAppInfo queries PackageManager, which can throw. Any exception raised while
            // building or writing the report lands in the catch below, so a logging call never
            // throws to its caller.
            val crashInfo = CrashInfo(
                timestamp = System.currentTimeMillis(),
                priority = priority,
                tag = tag ?: "Unknown",
                message = message,
                throwable = t,
                deviceInfo = getDeviceInfo(),
                appInfo = getAppInfo()
            )
            
            writeCrashLog(crashInfo)
            
        } catch (e: Exception) {
            // 崩溃处理本身出错，只打印到控制台
            System.err.println("写入崩溃日志失败: ${e.message}")
        }
    }
    
    /**
     * 设置全局异常处理器
     */
    private fun setupGlobalExceptionHandler() {
        // The previous handler is read before the new one is installed so it can still be called
        // afterwards.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                // Because of the finally block, the captured handler, if any, still receives the
                // thread and throwable even when building or writing the report fails.
                val crashInfo = CrashInfo(
                    timestamp = System.currentTimeMillis(),
                    priority = Log.ERROR,
                    tag = "Crash",
                    message = "应用崩溃 - 线程: ${thread.name}",
                    throwable = throwable,
                    deviceInfo = getDeviceInfo(),
                    appInfo = getAppInfo()
                )
                
                // isFatal selects the crash_fatal_ prefix and the FATAL CRASH header. Reports from
                // log() use crash_error_ and ERROR.
                writeCrashLog(crashInfo, isFatal = true)
                
            } catch (e: Exception) {
                System.err.println("记录崩溃日志失败: ${e.message}")
            } finally {
                // 交给原来的默认处理器继续处理
                defaultHandler?.uncaughtException(thread, throwable)
            }
        }
    }
    
    /**
     * 写入崩溃日志到文件
     */
    private fun writeCrashLog(crashInfo: CrashInfo, isFatal: Boolean = false) {
        // Only IOException is caught here. Other exceptions reach the caller's own catch block.
        try {
            // The name has one-second resolution. Two logs of the same kind within one second
            // share a name, and because of the appending writer below, the later one is added
            // after the earlier.
            val fileName = if (isFatal) {
                "crash_fatal_${synchronized(fileNameFormat) { fileNameFormat.format(Date(crashInfo.timestamp)) }}.log"
            } else {
                "crash_error_${synchronized(fileNameFormat) { fileNameFormat.format(Date(crashInfo.timestamp)) }}.log"
            }
            
            // The name pattern has no colons, so it is a valid file name on Android storage.
            val crashFile = File(crashDir, fileName)
            
            // The whole report is built in memory first, so the file is opened only for one write.
            val logContent = formatCrashLog(crashInfo, isFatal)
            
            // The writer is opened with append = true, so an existing file with the same name is
            // kept and extended.
            FileWriter(crashFile, true).use { writer ->
                writer.write(logContent)
                writer.flush()
            }
            
        } catch (e: IOException) {
            System.err.println("写入崩溃日志文件失败: ${e.message}")
        }
    }
    
    /**
     * 格式化崩溃日志内容
     */
    private fun formatCrashLog(crashInfo: CrashInfo, isFatal: Boolean): String {
        // The report has header, app and device sections. The exception section is added only when
        // a throwable is present, so a Timber call without one produces a report without a stack
        // trace.
        val sb = StringBuilder()
        
        // 头部
        sb.appendLine("==================== ${if (isFatal) "FATAL CRASH" else "ERROR"} ====================")
        // The header time has millisecond precision, so it tells apart reports that share a
        // one-second file name.
        sb.appendLine("时间: ${synchronized(dateFormat) { dateFormat.format(Date(crashInfo.timestamp)) }}")
        sb.appendLine("级别: ${getPriorityString(crashInfo.priority)}")
        sb.appendLine("标签: ${crashInfo.tag}")
        sb.appendLine("消息: ${crashInfo.message}")
        sb.appendLine()
        
        // 应用信息
        sb.appendLine("==================== 应用信息 ====================")
        sb.appendLine("包名: ${crashInfo.appInfo.packageName}")
        sb.appendLine("版本名: ${crashInfo.appInfo.versionName}")
        sb.appendLine("版本号: ${crashInfo.appInfo.versionCode}")
        sb.appendLine("构建类型: ${crashInfo.appInfo.buildType}")
        sb.appendLine("调试模式: ${crashInfo.appInfo.isDebug}")
        sb.appendLine()
        
        // 设备信息
        sb.appendLine("==================== 设备信息 ====================")
        sb.appendLine("制造商: ${crashInfo.deviceInfo.manufacturer}")
        sb.appendLine("型号: ${crashInfo.deviceInfo.model}")
        sb.appendLine("品牌: ${crashInfo.deviceInfo.brand}")
        sb.appendLine("设备: ${crashInfo.deviceInfo.device}")
        sb.appendLine("Android版本: ${crashInfo.deviceInfo.androidVersion}")
        sb.appendLine("API级别: ${crashInfo.deviceInfo.apiLevel}")
        sb.appendLine("显示: ${crashInfo.deviceInfo.display}")
        sb.appendLine("指纹: ${crashInfo.deviceInfo.fingerprint}")
        sb.appendLine()
        
        // 异常堆栈
        crashInfo.throwable?.let { throwable ->
            sb.appendLine("==================== 异常信息 ====================")
            sb.appendLine("异常类型: ${throwable.javaClass.name}")
            // A throwable with a null message prints the placeholder instead of "null".
            sb.appendLine("异常消息: ${throwable.message ?: "无"}")
            sb.appendLine()
            sb.appendLine("堆栈跟踪:")
            sb.append(Log.getStackTraceString(throwable))
        }
        
        return sb.toString()
    }
    
    /**
     * 获取设备信息
     */
    private fun getDeviceInfo(): DeviceInfo {
        // Build fields are static values for the device, read again for every report.
        return DeviceInfo(
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            androidVersion = Build.VERSION.RELEASE,
            apiLevel = Build.VERSION.SDK_INT,
            brand = Build.BRAND,
            device = Build.DEVICE,
            display = Build.DISPLAY,
            fingerprint = Build.FINGERPRINT,
            hardware = Build.HARDWARE,
            host = Build.HOST,
            id = Build.ID,
            product = Build.PRODUCT,
            tags = Build.TAGS,
            type = Build.TYPE,
            user = Build.USER
        )
    }
    
    /**
     * 获取应用信息
     */
    private fun getAppInfo(): AppInfo {
        // getPackageInfo throws if the package cannot be found. That exception is caught by the
        // caller, and no report is written.
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        
        // 使用反射获取 BuildConfig 信息
        val buildType = try {
            // The class is looked up by the runtime package name. If no BuildConfig class or
            // BUILD_TYPE field exists there, the catch falls back to the manifest's debuggable
            // flag.
            val buildConfigClass = Class.forName("${context.packageName}.BuildConfig")
            val buildTypeField = buildConfigClass.getField("BUILD_TYPE")
            buildTypeField.get(null) as String
        } catch (e: Exception) {
            // For example, a debuggable install without a readable BUILD_TYPE reports "debug".
            if (isDebugBuild()) "debug" else "release"
        }
        
        // Same lookup and fallback as above, for the DEBUG field.
        val isDebug = try {
            val buildConfigClass = Class.forName("${context.packageName}.BuildConfig")
            val debugField = buildConfigClass.getField("DEBUG")
            debugField.getBoolean(null)
        } catch (e: Exception) {
            isDebugBuild()
        }
        
        return AppInfo(
            packageName = context.packageName,
            versionName = packageInfo.versionName ?: "Unknown",
            versionCode = packageInfo.longVersionCode,
            buildType = buildType,
            isDebug = isDebug
        )
    }
    
    /**
     * 判断是否为调试构建
     */
    private fun isDebugBuild(): Boolean {
        // This tests the FLAG_DEBUGGABLE bit of ApplicationInfo.flags. Any failure is treated as
        // not debuggable.
        return try {
            val applicationInfo = context.applicationInfo
            (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * 获取日志级别字符串
     */
    private fun getPriorityString(priority: Int): String {
        // log() filters out priorities below ERROR, so UNKNOWN appears only for a value above
        // ASSERT.
        return when (priority) {
            Log.ERROR -> "ERROR"
            Log.ASSERT -> "ASSERT"
            else -> "UNKNOWN"
        }
    }
    
    /**
     * 清理旧的崩溃文件，只保留最近10个
     */
    private fun cleanupOldCrashFiles() {
        try {
            // Only names starting with "crash" count. If listFiles returns null, for example when
            // the directory is unreadable, the method returns without deleting anything.
            val crashFiles = crashDir.listFiles { _, name ->
                name.startsWith("crash")
            }?.sortedBy { it.lastModified() } ?: return
            
            // 只保留最近10个文件
            if (crashFiles.size > 10) {
                // Files are sorted oldest first by modification time. With 13 files, the first 3
                // are deleted and the newest 10 remain. A failed delete is silently skipped.
                // Pruning runs only at construction, so the count can grow past ten until the next
                // instance is created.
                crashFiles.take(crashFiles.size - 10).forEach { file ->
                    if (file.delete()) {
                        println("删除旧崩溃日志: ${file.name}")
                    }
                }
            }
        } catch (e: Exception) {
            System.err.println("清理旧崩溃日志失败: ${e.message}")
        }
    }
    
    /**
     * 获取所有崩溃日志文件
     */
    fun getCrashFiles(): List<File> {
        // The list is unsorted because listFiles guarantees no order. It is empty when the
        // directory cannot be listed.
        return crashDir.listFiles { _, name ->
            name.startsWith("crash")
        }?.toList() ?: emptyList()
    }
    
    /**
     * 崩溃信息数据类
     */
    private data class CrashInfo(
        val timestamp: Long,
        val priority: Int,
        val tag: String,
        val message: String,
        val throwable: Throwable?,
        val deviceInfo: DeviceInfo,
        val appInfo: AppInfo
    )
    
    /**
     * 设备信息数据类
     */
    private data class DeviceInfo(
        val manufacturer: String,
        val model: String,
        val androidVersion: String,
        val apiLevel: Int,
        val brand: String,
        val device: String,
        val display: String,
        val fingerprint: String,
        val hardware: String,
        val host: String,
        val id: String,
        val product: String,
        val tags: String,
        val type: String,
        val user: String
    )
    
    /**
     * 应用信息数据类
     */
    private data class AppInfo(
        val packageName: String,
        val versionName: String,
        val versionCode: Long,
        val buildType: String,
        val isDebug: Boolean
    )
}
