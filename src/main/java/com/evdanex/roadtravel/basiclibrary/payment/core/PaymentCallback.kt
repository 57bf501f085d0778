package com.evdanex.roadtravel.basiclibrary.payment.core

import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentResult
import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentType

/**
 * @title 支付回调接口
 * @description 支付结果的回调处理，DSL友好设计
 * @permissions 无特殊权限要求
 */
interface PaymentCallback {

    /**
     * @title 支付开始回调
     * @description 支付操作开始时的回调
     * @param orderId 订单ID
     * @param paymentType 支付类型
     */
    fun onPaymentStart(orderId: String, paymentType: PaymentType) {}

    /**
     * @title 支付成功回调
     * @description 支付成功时的回调
     * @param result 支付成功结果
     */
    fun onPaymentSuccess(result: PaymentResult.Success)

    /**
     * @title 支付取消回调
     * @description 支付取消时的回调
     * @param result 支付取消结果
     */
    fun onPaymentCancel(result: PaymentResult.Cancel)

    /**
     * @title 支付错误回调
     * @description 支付失败时的回调
     * @param result 支付错误结果
     */
    fun onPaymentError(result: PaymentResult.Error)

    /**
     * @title 支付处理中回调
     * @description 支付处理进行中的回调（如等待服务器确认）
     * @param result 支付处理中结果
     */
    fun onPaymentProcessing(result: PaymentResult.Processing) {}
}
