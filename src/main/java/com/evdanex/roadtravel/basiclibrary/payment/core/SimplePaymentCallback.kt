package com.evdanex.roadtravel.basiclibrary.payment.core

import com.evdanex.roadtravel.basiclibrary.payment.models.PaymentResult

/**
 * 简单支付回调接口
 * 
 * 支付结果回调接口。
 */
interface SimplePaymentCallback {
    /**
     * 支付完成回调
     * 
     * @param result 支付结果
     */
    fun onPaymentComplete(result: PaymentResult)
}
