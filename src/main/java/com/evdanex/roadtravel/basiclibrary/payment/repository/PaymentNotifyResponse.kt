package com.evdanex.roadtravel.basiclibrary.payment.repository

/**
 * 支付结果通知响应数据
 *
 * @param success 是否成功
 * @param message 消息
 */
data class PaymentNotifyResponse(
    val success: Boolean,
    val message: String
)
