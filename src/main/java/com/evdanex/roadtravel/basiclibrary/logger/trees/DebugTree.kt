/*
 * Timber tree that prints to Logcat and reads LogConfig.Debug.logDisplayMode on every call to
 * decide how much caller detail to add. Timber asks createStackElementTag for a tag and then calls
 * log. In the two richer modes, each of these walks the stack again through getRealCaller to find
 * the first frame outside the logging classes and the platform. STANDARD can put thread, method,
 * file and line into the tag, while CALLER_INFO_ONLY puts them in front of the message. log splits
 * messages of 4000 characters or more into several Logcat lines.
 */
package com.evdanex.roadtravel.basiclibrary.logger.trees

import android.util.Log

import com.evdanex.roadtravel.basiclibrary.logger.LogConfig

import java.util.regex.Pattern

import kotlin.math.min

import timber.log.Timber

/**
 * 调试树
 * 根据显示模式在标签或消息中附加调用者信息
 */
class DebugTree : Timber.DebugTree() {

    companion object {
        /**
         * Messages shorter than this go out in one Log.println call; at or above it, log cuts them
         * into chunks of at most this many characters.
         */
        private const val MAX_LOG_LENGTH = 4000
        /**
         * Applied only to the STANDARD tag; the other modes return their tag uncut.
         */
        private const val MAX_TAG_LENGTH = 50
        private const val CALL_STACK_INDEX = 5

        // 预编译正则表达式
        private val ANONYMOUS_CLASS = Pattern.compile("(\\$\\d+)+$")

        // 固定跳过的类名
        private val SKIP_CLASS_NAMES = setOf(
            "timber.log.Timber",
            "com.evdanex.roadtravel.basiclibrary.logger.LogManager",
            "com.evdanex.roadtravel.basiclibrary.logger.trees.DebugTree"
        )
    }

    override fun createStackElementTag(element: StackTraceElement): String? {
        return when (LogConfig.Debug.logDisplayMode) {
            LogConfig.LogDisplayMode.MINIMAL -> super.createStackElementTag(element)
            // The tag is just the caller's simple class name, e.g. com.app.ui.MainActivity$1
            // becomes MainActivity; if no caller is found, the element Timber passed in is used.
            LogConfig.LogDisplayMode.CALLER_INFO_ONLY -> {
                // 解析原始调用者信息
                val callerElement = getRealCaller() ?: element
                var tag = callerElement.className
                tag = formatClassName(tag)
                tag.substringAfterLast('.')
            }
            LogConfig.LogDisplayMode.STANDARD -> {
                // 解析原始调用者信息
                val callerElement = getRealCaller() ?: element
                var tag = callerElement.className
                tag = formatClassName(tag)

                if (LogConfig.Debug.showDetailedTag && LogConfig.Debug.showMethodInfo) {
                    val builder = StringBuilder()

                    if (LogConfig.Debug.showThreadInfo) {
                        builder.append("[").append(Thread.currentThread().name).append("]")
                    }

                    builder.append(tag)
                    builder.append(".")
                    builder.append(callerElement.methodName)

                    if (LogConfig.Debug.showFileInfo) {
                        builder.append("(")
                        builder.append(callerElement.fileName)
                        builder.append(":")
                        builder.append(callerElement.lineNumber)
                        builder.append(")")
                    }

                    tag = builder.toString()
                }

                // Keeps only the first 50 characters, so on a long detailed tag the method and
                // file/line suffix is what gets cut.
                if (tag.length > MAX_TAG_LENGTH) {
                    tag.substring(0, MAX_TAG_LENGTH)
                } else {
                    tag
                }
            }
        }
    }

    /**
     * Every priority is accepted, so this tree filters out nothing by level.
     */
    override fun isLoggable(tag: String?, priority: Int): Boolean {
        return true
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        var enhancedMessage = message

        when (LogConfig.Debug.logDisplayMode) {
            LogConfig.LogDisplayMode.MINIMAL -> {
                // 只显示原始消息
            }

            LogConfig.LogDisplayMode.CALLER_INFO_ONLY -> {
                // 只添加调用者信息
                val callerInfo = getDetailedCallerInfo()
                if (callerInfo.isNotEmpty()) {
                    enhancedMessage = "[$callerInfo] $message"
                }
            }

            LogConfig.LogDisplayMode.STANDARD -> {
                // 标签中未显示详细信息时添加调用者信息
                val callerInfo = getDetailedCallerInfo()
                // The prefix is skipped whenever showDetailedTag is set, whatever showMethodInfo
                // says.
                if (callerInfo.isNotEmpty() && !LogConfig.Debug.showDetailedTag) {
                    enhancedMessage = "[$callerInfo] $message"
                }
            }
        }

        // A short message and the throwable's stack trace go out together in a single Log.println
        // call.
        if (enhancedMessage.length < MAX_LOG_LENGTH) {
            if (t != null) {
                Log.println(priority, tag, enhancedMessage + "\n" + Log.getStackTraceString(t))
            } else {
                Log.println(priority, tag, enhancedMessage)
            }
            return
        }

        // 分段处理长消息
        var startIndex = 0
        val length = enhancedMessage.length

        // Splits on newlines first, then cuts any line longer than MAX_LOG_LENGTH; a single
        // 9000-character line prints as 0–4000, 4000–8000 and 8000–9000. The newline characters
        // are dropped, and an empty line prints as an empty entry.
        while (startIndex < length) {
            var endIndex = enhancedMessage.indexOf('\n', startIndex)
            if (endIndex == -1) endIndex = length

            while (true) {
                val segmentEnd = min(endIndex, startIndex + MAX_LOG_LENGTH)
                Log.println(priority, tag, enhancedMessage.substring(startIndex, segmentEnd))

                if (segmentEnd >= endIndex) {
                    break
                }
                startIndex = segmentEnd
            }

            startIndex = endIndex + 1
        }

        // For long messages the stack trace follows the chunks as its own unsplit entry.
        if (t != null) {
            Log.println(priority, tag, Log.getStackTraceString(t))
        }
    }

    /**
     * 获取真正的调用者信息
     */
    private fun getRealCaller(): StackTraceElement? {
        // 获取完整的调用堆栈
        val stackTrace = Thread.currentThread().stackTrace

        // Frames are checked from the top of the stack, so the innermost frame that is not skipped
        // wins; frames such as Thread.getStackTrace fall to the java. prefix.
        for (i in 0 until stackTrace.size) {
            val element = stackTrace[i]
            val className = element.className

            // 检查是否是需要跳过的类
            var shouldSkip = false
            for (skipClass in SKIP_CLASS_NAMES) {
                // This is a prefix match, so nested classes such as timber.log.Timber$DebugTree
                // are skipped too.
                if (className.startsWith(skipClass)) {
                    shouldSkip = true
                    break
                }
            }

            // Null comes back only when every frame is skipped.
            if (!shouldSkip &&
                !className.startsWith("java.") &&
                !className.startsWith("android.") &&
                !className.startsWith("dalvik.") &&
                !className.startsWith("com.android.")) {
                return element
            }
        }

        return null
    }

    /**
     * 获取详细的调用者信息
     */
    private fun getDetailedCallerInfo(): String {
        val caller = getRealCaller() ?: return ""

        var className = caller.className
        className = formatClassName(className)

        val simpleClassName = className.substringAfterLast('.')
        val methodName = caller.methodName
        val fileName = caller.fileName
        val lineNumber = caller.lineNumber

        // Example result: MainActivity.onCreate(MainActivity.kt:42); an empty string from here
        // leaves the message unchanged.
        return "$simpleClassName.$methodName($fileName:$lineNumber)"
    }

    /**
     * 格式化类名
     */
    private fun formatClassName(className: String): String {
        // Removes one or more trailing $digits groups: Foo$1$2 becomes Foo, while Foo$Inner is
        // left as is.
        val matcher = ANONYMOUS_CLASS.matcher(className)
        return if (matcher.find()) {
            matcher.replaceAll("")
        } else {
            className
        }
    }

    /**
     * 获取堆栈跟踪信息
     */
    private fun getStackTraceInfo(): String {
        val stackTrace = Thread.currentThread().stackTrace
        if (stackTrace.size <= CALL_STACK_INDEX) {
            return ""
        }

        val builder = StringBuilder()
        // Reads at most methodStackDepth frames starting at CALL_STACK_INDEX; skipped framework
        // frames still count toward that limit.
        val end = min(stackTrace.size, CALL_STACK_INDEX + LogConfig.Debug.methodStackDepth)

        for (i in CALL_STACK_INDEX until end) {
            val element = stackTrace[i]

            // 跳过日志框架自身的堆栈
            var shouldSkip = false
            for (skipClass in SKIP_CLASS_NAMES) {
                if (element.className.startsWith(skipClass)) {
                    shouldSkip = true
                    break
                }
            }

            if (!shouldSkip) {
                builder.append("  at ")
                    .append(element.className)
                    .append(".")
                    .append(element.methodName)
                    .append("(")
                    .append(element.fileName)
                    .append(":")
                    .append(element.lineNumber)
                    .append(")")

                if (i < end - 1) {
                    builder.append("\n")
                }
            }
        }

        return builder.toString()
    }
}
