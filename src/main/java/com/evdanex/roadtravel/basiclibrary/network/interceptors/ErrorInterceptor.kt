/*
 * Turns failures of an OkHttp call into ApiError values and reports them to an optional
 * ErrorHandler, while still passing the response or exception through. intercept proceeds with the
 * request and then branches. A non-2xx response goes to handleHttpError. A 2xx response goes to
 * handleBusinessError, which reads the body as an ApiResponse and lets the login and bind-phone
 * status handlers claim a failure code before the ErrorHandler sees it. Exceptions from the chain
 * are classified by handleNetworkException and rethrown. Every handler is optional, and a missing
 * one means nothing is reported for that case.
 */
package com.evdanex.roadtravel.basiclibrary.network.interceptors

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.evdanex.roadtravel.basiclibrary.network.models.ApiError
import com.evdanex.roadtravel.basiclibrary.network.models.ApiResponse
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * 统一错误处理拦截器
 *
 * 将各种网络错误转换为统一的ApiError格式
 * 与 ErrorHandler 集成实现统一的错误处理
 */
class ErrorInterceptor(
    private val gson: Gson = Gson(),
    private val errorHandler: ErrorHandler? = null,
    private val loginStatusHandler: LoginStatusHandler? = null,
    private val bindPhoneStatusHandler: BindPhoneStatusHandler? = null
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()

        return try {
            val response = chain.proceed(originalRequest)
            handleResponse(response)
        } catch (exception: Exception) {
            // Any exception that reaches here, whether from proceed or from handling the response,
            // is reported as a network-type error and then rethrown unchanged, so the caller still
            // sees the original failure.
            handleNetworkException(exception)
            throw exception
        }
    }

    /**
     * 处理HTTP响应
     */
    private fun handleResponse(response: Response): Response {
        // isSuccessful means a code from 200 to 299, so a 304 or any other 3xx also takes the HTTP
        // error path and its body is never parsed.
        if (!response.isSuccessful) {
            return handleHttpError(response)
        }

        return handleBusinessError(response)
    }

    /**
     * 处理业务错误（HTTP成功但业务失败）并集成ErrorHandler
     */
    private fun handleBusinessError(response: Response): Response {
        val responseBody = response.body
        // 响应体读取后即被消费，出错时也需要据此重建
        var bodyBytes: ByteArray? = null

        try {
            // bytes() reads the whole body into memory and consumes it, so every later path must
            // hand on a rebuilt body. For an empty body Gson returns null, and the response passes
            // with nothing reported.
            val bytes = responseBody.bytes()
            bodyBytes = bytes
            // Decodes with the charset from Content-Type and falls back to UTF-8;
            // "application/json; charset=GBK" would be read as GBK.
            val bodyString = String(bytes, responseBody.contentType()?.charset() ?: Charsets.UTF_8)

            // 尝试解析为ApiResponse
            val apiResponse = gson.fromJson(bodyString, ApiResponse::class.java)

            // 检查业务状态码
            if (apiResponse != null && apiResponse.isFailure) {
                // 首先检查是否是登录状态相关错误
                val isLoginError = loginStatusHandler?.handleLoginStatus(
                    apiResponse.code,
                    apiResponse.message
                ) ?: false

                // 然后检查是否是手机号绑定相关错误
                val isBindPhoneError = bindPhoneStatusHandler?.handleBindPhoneStatus(
                    apiResponse.code,
                    apiResponse.message
                ) ?: false

                // 只有非特殊状态错误才通过统一错误处理器处理
                if (!isLoginError && !isBindPhoneError) {
                    // Reached only when the body parsed to a failing ApiResponse and neither
                    // status handler returned true. Both handlers are called in turn either way,
                    // so each sees every failure code, and a missing handler counts as false.
                    val error = ApiError.businessError(
                        code = apiResponse.code,
                        message = apiResponse.message
                    )
                    errorHandler?.onBusinessError(error)
                }
            }

            // 重新创建ResponseBody，因为原来的已经被消费了
            val newResponseBody = bytes.toResponseBody(responseBody.contentType())

            return response.newBuilder()
                .body(newResponseBody)
                .build()

        } catch (exception: JsonSyntaxException) {
            // Raised, for example, when the server sends an HTML page with a 200 code. bodyBytes
            // is already set by then, so a rebuilt body is still returned below.
            val error = ApiError.parseError("响应数据格式错误")
            errorHandler?.onParseError(error)
        } catch (exception: Exception) {
            val error = ApiError.unknownError("处理响应时发生错误: ${exception.message}")
            errorHandler?.onUnknownError(error)
        }

        // If reading the body threw, bodyBytes is still null and the original response is
        // returned as is. Otherwise the bytes read are wrapped again.
        return bodyBytes?.let {
            response.newBuilder()
                .body(it.toResponseBody(responseBody.contentType()))
                .build()
        } ?: response
    }

    /**
     * 处理HTTP错误并集成ErrorHandler
     */
    private fun handleHttpError(response: Response): Response {
        // 408 and 504 become timeout errors. Every other code becomes a business error carrying
        // the HTTP code, so 418 yields code 418 with the message "HTTP错误: 418".
        val httpError = when (response.code) {
            HttpURLConnection.HTTP_BAD_REQUEST -> ApiError.businessError(
                400, "请求参数错误"
            )
            HttpURLConnection.HTTP_UNAUTHORIZED -> ApiError.businessError(
                401, "未授权访问"
            )
            HttpURLConnection.HTTP_FORBIDDEN -> ApiError.businessError(
                403, "禁止访问"
            )
            HttpURLConnection.HTTP_NOT_FOUND -> ApiError.businessError(
                404, "请求的资源不存在"
            )
            HttpURLConnection.HTTP_BAD_METHOD -> ApiError.businessError(
                405, "请求方法不允许"
            )
            HttpURLConnection.HTTP_CLIENT_TIMEOUT -> ApiError.timeoutError(
                "请求超时"
            )
            429 -> ApiError.businessError(
                429, "请求过于频繁"
            )
            HttpURLConnection.HTTP_INTERNAL_ERROR -> ApiError.businessError(
                500, "服务器内部错误"
            )
            HttpURLConnection.HTTP_BAD_GATEWAY -> ApiError.businessError(
                502, "网关错误"
            )
            HttpURLConnection.HTTP_UNAVAILABLE -> ApiError.businessError(
                503, "服务不可用"
            )
            HttpURLConnection.HTTP_GATEWAY_TIMEOUT -> ApiError.timeoutError(
                "网关超时"
            )
            else -> ApiError.businessError(
                response.code, "HTTP错误: ${response.code}"
            )
        }

        // 统一处理HTTP错误
        errorHandler?.onHttpError(httpError, response.code)

        // The error response is returned untouched with its body unread, so callers still get both
        // the status and the body.
        return response
    }

    /**
     * 处理网络异常并集成ErrorHandler
     */
    private fun handleNetworkException(exception: Exception) {
        // UnknownHostException, ConnectException and SocketTimeoutException are all IOException
        // subclasses. They must be tested before the IOException branch, or they would be reported
        // as generic IO errors.
        val apiError = when (exception) {
            is UnknownHostException -> ApiError.networkError(
                "网络连接失败，请检查网络设置"
            )
            is ConnectException -> ApiError.networkError(
                "无法连接到服务器"
            )
            is SocketTimeoutException -> ApiError.timeoutError(
                "网络请求超时"
            )
            is java.io.IOException -> ApiError.networkError(
                "网络IO错误: ${exception.message}"
            )
            else -> ApiError.unknownError(
                "网络请求异常: ${exception.message}"
            )
        }

        // 统一处理网络错误
        errorHandler?.onNetworkError(apiError)
    }

}
