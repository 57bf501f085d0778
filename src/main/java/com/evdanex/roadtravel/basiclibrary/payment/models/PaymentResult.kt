/*
 * Models the outcome of one payment attempt as one of four sealed variants (success, cancel,
 * error, processing), each tied to an order ID and a payment type. Because the class is sealed, a
 * `when` over a result can cover every case without an else branch. Companion factories build each
 * variant. A success records its creation time when it is built. An error classifies itself by
 * keyword matching on its code and message to choose the text shown to the user.
 */
package com.evdanex.roadtravel.basiclibrary.payment.models

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 支付结果密封类
 * 定义所有可能的支付结果状态，使用密封类确保类型安全和完整性
 */
sealed class PaymentResult {

    /**
     * 支付成功
     */
    data class Success(
        val orderId: String,
        val transactionId: String, // 交易流水号
        val amount: String,
        val paymentType: PaymentType,
        val timestamp: Long = System.currentTimeMillis(),
        val extraData: Map<String, String> = emptyMap()
    ) : PaymentResult() {

        /**
         * 获取格式化的支付时间
         */
        fun getFormattedTime(): String {
            // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
            // It uses the device's default locale and time zone, so a timestamp of 0 in UTC+8
            // formats as "1970-01-01 08:00:00".
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            return sdf.format(Date(timestamp))
        }
    }

    /**
     * 用户取消支付
     */
    data class Cancel(
        val orderId: String,
        val paymentType: PaymentType,
        val reason: String? = null
    ) : PaymentResult()

    /**
     * 支付失败
     */
    data class Error(
        val orderId: String,
        val paymentType: PaymentType,
        val errorCode: String,
        val errorMessage: String,
        val cause: Throwable? = null
    ) : PaymentResult() {

        /**
         * 判断是否为网络错误
         */
        fun isNetworkError(): Boolean {
            // Matching is a case-insensitive substring search, so a code such as
            // "ERR_Network_Down" counts. The message is checked for both the Chinese and the
            // English keyword.
            return errorCode.contains("NETWORK", ignoreCase = true) ||
                    errorMessage.contains("网络", ignoreCase = true) ||
                    errorMessage.contains("network", ignoreCase = true)
        }

        /**
         * 判断是否为超时错误
         */
        fun isTimeoutError(): Boolean {
            return errorCode.contains("TIMEOUT", ignoreCase = true) ||
                    errorMessage.contains("超时", ignoreCase = true) ||
                    errorMessage.contains("timeout", ignoreCase = true)
        }

        /**
         * 获取用户友好的错误信息
         */
        fun getUserFriendlyMessage(): String {
            // Order matters here: an error matching both checks, such as code "NETWORK_TIMEOUT",
            // gets the network text. The raw message is shown only when no keyword matched and it
            // is not blank.
            return when {
                isNetworkError() -> "网络连接异常，请检查网络后重试"
                isTimeoutError() -> "支付超时，请重新尝试"
                errorMessage.isNotBlank() -> errorMessage
                else -> "支付失败，请稍后重试"
            }
        }
    }

    /**
     * 支付处理中
     */
    data class Processing(
        val orderId: String,
        val paymentType: PaymentType,
        val message: String = "支付处理中，请稍候..."
    ) : PaymentResult()

    /**
     * Each factory returns the concrete subtype rather than PaymentResult, so callers can use
     * variant members such as getFormattedTime directly.
     */
    companion object {
        /**
         * 创建成功结果的便捷方法
         */
        fun success(
            orderId: String,
            transactionId: String,
            amount: String,
            paymentType: PaymentType,
            extraData: Map<String, String> = emptyMap()
        ): Success {
            // The timestamp is left at its default, so it records the moment this factory is
            // called.
            return Success(
                orderId = orderId,
                transactionId = transactionId,
                amount = amount,
                paymentType = paymentType,
                extraData = extraData
            )
        }

        /**
         * 创建取消结果的便捷方法
         */
        fun cancel(orderId: String, paymentType: PaymentType, reason: String? = null): Cancel {
            return Cancel(orderId, paymentType, reason)
        }

        /**
         * 创建错误结果的便捷方法
         */
        fun error(
            orderId: String,
            paymentType: PaymentType,
            errorCode: String,
            errorMessage: String,
            cause: Throwable? = null
        ): Error {
            return Error(orderId, paymentType, errorCode, errorMessage, cause)
        }

        /**
         * 创建处理中结果的便捷方法
         */
        fun processing(
            orderId: String,
            paymentType: PaymentType,
            message: String = "支付处理中，请稍候..."
        ): Processing {
            return Processing(orderId, paymentType, message)
        }
    }
}
