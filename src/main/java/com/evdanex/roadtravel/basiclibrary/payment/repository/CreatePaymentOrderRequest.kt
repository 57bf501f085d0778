package com.evdanex.roadtravel.basiclibrary.payment.repository

/**
 * 创建支付订单请求参数
 *
 * @param orderId 订单ID
 * @param amount 订单金额
 * @param title 订单标题
 * @param description 订单描述
 * @param paymentType 支付方式
 * @param notifyUrl 支付结果通知地址
 * @param returnUrl 支付完成后跳转地址
 * @param extraParams 扩展参数
 */
data class CreatePaymentOrderRequest(
    val orderId: String,
    val amount: String,
    val title: String,
    val description: String? = null,
    val paymentType: String,
    val notifyUrl: String? = null,
    val returnUrl: String? = null,
    val extraParams: Map<String, String> = emptyMap()
)
