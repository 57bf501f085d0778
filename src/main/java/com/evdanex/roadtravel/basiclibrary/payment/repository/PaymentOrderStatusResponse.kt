package com.evdanex.roadtravel.basiclibrary.payment.repository

/**
 * 支付订单状态响应数据
 *
 * @param orderId 订单ID
 * @param status 支付状态
 * @param amount 订单金额
 * @param paymentType 支付方式
 * @param transactionId 交易ID
 * @param payTime 支付时间
 * @param failReason 失败原因
 */
data class PaymentOrderStatusResponse(
    val orderId: String,
    val status: String,
    val amount: String,
    val paymentType: String,
    val transactionId: String? = null,
    val payTime: Long? = null,
    val failReason: String? = null
)
