package com.evdanex.roadtravel.basiclibrary.payment.strategies

/**
 * 微信支付参数
 */
data class WeChatPayParams(
    val appId: String,
    val partnerId: String,
    val prepayId: String,
    val packageValue: String,
    val nonceStr: String,
    val timeStamp: String,
    val sign: String
)
