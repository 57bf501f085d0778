/*
 * Collects an optional lambda for each payment event and turns them into a PaymentCallback. Each
 * setter only stores its lambda, and calling it again replaces the earlier one for that event.
 * build() wraps the stored fields in an anonymous callback that reads the builder's fields on
 * every event rather than copying them. Any event left without a lambda is silently ignored.
 */
package com.evdanex.roadtravel.basiclibrary.payment.core

import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentResult
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentType

/**
 * @title 支付回调构建器
 * @description DSL 风格的回调构建器
 */
class PaymentCallbackBuilder {

    /**
     * Null means no handler was set; the built callback then does nothing for that event.
     */
    private var onStart: ((String, PaymentType) -> Unit)? = null
    private var onSuccess: ((PaymentResult.Success) -> Unit)? = null
    private var onCancel: ((PaymentResult.Cancel) -> Unit)? = null
    private var onError: ((PaymentResult.Error) -> Unit)? = null
    private var onProcessing: ((PaymentResult.Processing) -> Unit)? = null

    /**
     * 支付开始回调
     * @param callback 回调函数
     */
    fun onStart(callback: (String, PaymentType) -> Unit) {
        this.onStart = callback
    }

    /**
     * 支付成功回调
     * @param callback 回调函数
     */
    fun onSuccess(callback: (PaymentResult.Success) -> Unit) {
        this.onSuccess = callback
    }

    /**
     * 支付取消回调
     * @param callback 回调函数
     */
    fun onCancel(callback: (PaymentResult.Cancel) -> Unit) {
        this.onCancel = callback
    }

    /**
     * 支付错误回调
     * @param callback 回调函数
     */
    fun onError(callback: (PaymentResult.Error) -> Unit) {
        this.onError = callback
    }

    /**
     * 支付处理中回调
     * @param callback 回调函数
     */
    fun onProcessing(callback: (PaymentResult.Processing) -> Unit) {
        this.onProcessing = callback
    }

    /**
     * 构建回调实例
     * @return PaymentCallback 实例
     */
    fun build(): PaymentCallback {
        return object : PaymentCallback {
            override fun onPaymentStart(orderId: String, paymentType: PaymentType) {
                // This reads the builder's current field at call time, so a setter called after
                // build(), for example onStart { ... } on the same builder, still changes what
                // this already built callback runs.
                onStart?.invoke(orderId, paymentType)
            }

            override fun onPaymentSuccess(result: PaymentResult.Success) {
                onSuccess?.invoke(result)
            }

            override fun onPaymentCancel(result: PaymentResult.Cancel) {
                onCancel?.invoke(result)
            }

            override fun onPaymentError(result: PaymentResult.Error) {
                onError?.invoke(result)
            }

            override fun onPaymentProcessing(result: PaymentResult.Processing) {
                onProcessing?.invoke(result)
            }
        }
    }
}
