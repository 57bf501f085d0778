/*
 * Carries an error as code, message and optional details. The companion factories fix the code for
 * each kind: business errors keep the given code, while network, timeout, parse and unknown errors
 * get -1, -2, -3 and -999. details is always left null by these factories.
 */
package com.evdanex.roadtravel.basiclibrary.network.models

/**
 * 统一的网络错误信息
 *
 * @param code 错误码（业务/HTTP错误为对应状态码，其他类型为负数）
 * @param message 错误消息
 * @param details 详细信息（可选）
 */
data class ApiError(
    val code: Int,
    val message: String,
    val details: String? = null
) {
    /**
     * The negative constants keep client-side failures apart from positive HTTP or business codes.
     */
    companion object {
        const val CODE_NETWORK = -1
        const val CODE_TIMEOUT = -2
        const val CODE_PARSE = -3
        const val CODE_UNKNOWN = -999

        /**
         * The caller's code passes through unchanged, so it may collide with the negative
         * constants if the server sends one.
         */
        fun businessError(code: Int, message: String): ApiError = ApiError(code, message)

        fun networkError(message: String): ApiError = ApiError(CODE_NETWORK, message)

        fun timeoutError(message: String): ApiError = ApiError(CODE_TIMEOUT, message)

        fun parseError(message: String): ApiError = ApiError(CODE_PARSE, message)

        fun unknownError(message: String): ApiError = ApiError(CODE_UNKNOWN, message)
    }
}
