package com.evdanex.roadtravel.basiclibrary.payment.repository

/**
 * 支付结果通知请求参数
 *
 * @param orderId 订单ID
 * @param transactionId 交易ID
 * @param amount 支付金额
 * @param paymentType 支付方式
 * @param status 支付状态
 * @param payTime 支付时间
 * @param extraData 扩展数据
 */
data class PaymentNotifyRequest(
    val orderId: String,
    val transactionId: String,
    val amount: String,
    val paymentType: String,
    val status: String,
    val payTime: Long,
    val extraData: Map<String, String> = emptyMap()
)
