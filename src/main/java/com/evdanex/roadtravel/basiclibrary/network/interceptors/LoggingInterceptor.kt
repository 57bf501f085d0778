/*
 * Logs each request and its response through LogManager under one tag, with the amount of detail
 * set by Level. intercept tags the request with a short random X-Request-ID header, logs it, times
 * the call to proceed, and then logs the response with the elapsed milliseconds, or logs the
 * exception and rethrows it. Companion factories pick a level, and create follows
 * NetworkConfig.isDebugMode by default. At BODY, text-like response bodies are read in order to
 * log them, and the response passed on carries a rebuilt body.
 */
package com.evdanex.roadtravel.basiclibrary.network.interceptors

import com.evdanex.roadtravel.basiclibrary.logger.LogManager
import com.evdanex.roadtravel.basiclibrary.network.config.NetworkConfig
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * 网络请求日志拦截器
 *
 * 提供结构化的请求日志记录功能，支持日志级别控制
 */
class LoggingInterceptor(
    private val level: Level = Level.BODY,
    private val tag: String = "NetworkRequest"
) : Interceptor {

    companion object {
        /**
         * 创建日志拦截器（调试模式使用BODY级别，否则仅记录基本信息）
         */
        fun create(isDebug: Boolean = NetworkConfig.isDebugMode): LoggingInterceptor {
            // Debug gives BODY and non-debug gives BASIC; HEADERS can only be chosen through the
            // constructor.
            val level = if (isDebug) Level.BODY else Level.BASIC
            return LoggingInterceptor(level)
        }

        /**
         * 创建仅基本信息的日志拦截器（用于生产环境）
         */
        fun createForProduction(): LoggingInterceptor {
            return LoggingInterceptor(Level.BASIC)
        }

        /**
         * 创建详细的日志拦截器（用于开发环境）
         */
        fun createForDevelopment(): LoggingInterceptor {
            return LoggingInterceptor(Level.BODY)
        }

        /**
         * 创建无日志的拦截器
         */
        fun createNone(): LoggingInterceptor {
            return LoggingInterceptor(Level.NONE)
        }
    }

    /**
     * Levels are cumulative: every check below tests for a given level or any higher one, so BODY
     * also logs headers and the basic line.
     */
    enum class Level {
        NONE,      // 无日志
        BASIC,     // 仅请求方法、URL、响应状态码
        HEADERS,   // 请求和响应的头部信息
        BODY       // 请求和响应的完整信息
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // With NONE the request goes on unmodified, with no X-Request-ID header, no timing and no
        // log lines.
        if (level == Level.NONE) {
            return chain.proceed(request)
        }

        // 生成请求ID用于日志追踪
        val requestId = generateRequestId()
        // header() replaces any X-Request-ID already present. The ID is sent to the server as well
        // as logged, so server-side records can be matched to these lines.
        val requestWithId = request.newBuilder()
            .header("X-Request-ID", requestId)
            .build()

        // nanoTime is monotonic. The measured span covers only proceed, meaning the rest of the
        // chain and the network, and not the request logging.
        val requestStartTime = System.nanoTime()

        // 记录请求信息
        logRequest(requestWithId, requestId)

        // Declared outside the try so it is definitely assigned after it. A failed call is logged
        // under the same request ID and then rethrown.
        val response: Response
        try {
            response = chain.proceed(requestWithId)
        } catch (exception: Exception) {
            logError(requestId, exception)
            throw exception
        }

        val requestEndTime = System.nanoTime()
        // Truncates to whole milliseconds, so 1,900,000 ns logs as 1 ms.
        val costTime = TimeUnit.NANOSECONDS.toMillis(requestEndTime - requestStartTime)

        // 记录响应信息
        return logResponse(response, requestId, costTime)
    }

    /**
     * 记录请求日志
     */
    private fun logRequest(request: Request, requestId: String) {
        if (level == Level.BASIC || level == Level.HEADERS || level == Level.BODY) {
            val method = request.method
            val url = request.url

            log("┌────── Request [$requestId] ──────")
            log("│ $method $url")

            if (level == Level.HEADERS || level == Level.BODY) {
                // 记录请求头
                request.headers.let { headers ->
                    for (i in 0 until headers.size) {
                        // These are the headers of the tagged request, so the added X-Request-ID
                        // appears in the list.
                        log("│ ${headers.name(i)}: ${headers.value(i)}")
                    }
                }

                // 记录请求体
                if (level == Level.BODY) {
                    request.body?.let { body ->
                        log("│")
                        // A text-like body is written into an in-memory buffer only to log it, and
                        // the request sent on is not changed. A missing content type counts as
                        // binary.
                        if (isPlaintext(body.contentType()?.toString())) {
                            val buffer = okio.Buffer()
                            body.writeTo(buffer)
                            log("│ Body: ${buffer.readUtf8()}")
                        } else {
                            log("│ Body: [Binary content, ${body.contentLength()} bytes]")
                        }
                    }
                }
            }

            log("└─────────────────────────────────")
        }
    }

    /**
     * 记录响应日志
     */
    private fun logResponse(response: Response, requestId: String, costTime: Long): Response {
        if (level == Level.BASIC || level == Level.HEADERS || level == Level.BODY) {
            val code = response.code
            val message = response.message
            val url = response.request.url

            log("┌────── Response [$requestId] ──────")
            log("│ $code $message (${costTime} ms)")
            log("│ $url")

            if (level == Level.HEADERS || level == Level.BODY) {
                // 记录响应头
                response.headers.let { headers ->
                    for (i in 0 until headers.size) {
                        log("│ ${headers.name(i)}: ${headers.value(i)}")
                    }
                }

                // 记录响应体
                if (level == Level.BODY) {
                    val body = response.body
                    body.let { responseBody ->
                        log("│")
                        if (isPlaintext(responseBody.contentType()?.toString())) {
                            // string() reads the whole body into memory and consumes it. That is
                            // why the response handed on gets a body rebuilt from this string.
                            val bodyString = responseBody.string()
                            log("│ Body: $bodyString")

                            // 重新创建ResponseBody，因为原来的已经被消费了
                            val newResponseBody = bodyString.toResponseBody(responseBody.contentType())

                            // The closing line is logged here because this branch returns early
                            // and skips the one at the end.
                            log("└─────────────────────────────────")
                            return response.newBuilder()
                                .body(newResponseBody)
                                .build()
                        } else {
                            // A binary body is never read, so the response passes on with its
                            // original body. contentLength may be -1 when the size is unknown.
                            log("│ Body: [Binary content, ${responseBody.contentLength()} bytes]")
                        }
                    }
                }
            }

            log("└─────────────────────────────────")
        }

        return response
    }

    /**
     * 记录错误日志
     */
    private fun logError(requestId: String, exception: Exception) {
        log("┌────── Error [$requestId] ──────")
        log("│ ${exception.javaClass.simpleName}: ${exception.message}")
        log("└─────────────────────────────────")
    }

    /**
     * 生成请求ID
     */
    private fun generateRequestId(): String {
        // Takes the first 8 hex characters of a random UUID, such as "3f2a9c1e". IDs this short
        // can repeat across many requests.
        return java.util.UUID.randomUUID().toString().substring(0, 8)
    }

    /**
     * 判断MediaType是否为纯文本
     */
    private fun isPlaintext(mediaType: String?): Boolean {
        // Matches by prefix or substring, so "application/json; charset=utf-8" and
        // "application/problem+xml" count as text, while "image/png" does not.
        if (mediaType == null) return false
        return mediaType.startsWith("text/") ||
               mediaType.contains("json") ||
               mediaType.contains("xml") ||
               mediaType.contains("x-www-form-urlencoded")
    }

    /**
     * 输出日志
     */
    private fun log(message: String) {
        // Every line is logged at debug level under the tag given to the constructor.
        LogManager.tag(tag).d(message)
    }
}
