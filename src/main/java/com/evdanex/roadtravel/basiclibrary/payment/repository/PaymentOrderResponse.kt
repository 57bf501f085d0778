package com.evdanex.roadtravel.basiclibrary.payment.repository

/**
 * 创建支付订单响应数据
 *
 * @param orderId 订单ID
 * @param paymentParams 支付参数
 * @param expireTime 过期时间
 * @param paymentType 支付方式
 */
data class PaymentOrderResponse(
    val orderId: String,
    val paymentParams: String,
    val expireTime: Long,
    val paymentType: String
)
