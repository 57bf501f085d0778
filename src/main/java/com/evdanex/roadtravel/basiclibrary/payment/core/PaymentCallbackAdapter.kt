/*
 * Gives every PaymentCallback method an empty body, so a subclass overrides only the events it
 * cares about; the start and processing overrides just call the interface defaults, which are
 * empty too, so nothing runs unless overridden.
 */
package com.evdanex.roadtravel.basiclibrary.payment.core

import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentResult
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentType

/**
 * @title 支付回调适配器
 * @description 提供默认空实现的抽象类，方便仅处理部分回调
 */
abstract class PaymentCallbackAdapter : PaymentCallback {

    override fun onPaymentCancel(result: PaymentResult.Cancel) {}

    override fun onPaymentError(result: PaymentResult.Error) {}

    override fun onPaymentProcessing(result: PaymentResult.Processing) {
        super.onPaymentProcessing(result)
    }

    override fun onPaymentStart(orderId: String, paymentType: PaymentType) {
        super.onPaymentStart(orderId, paymentType)
    }

    override fun onPaymentSuccess(result: PaymentResult.Success) {}
}
